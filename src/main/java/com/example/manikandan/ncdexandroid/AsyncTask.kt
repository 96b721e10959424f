/*
 * Gives subclasses a background HTTP request so they only override the UI-thread callbacks.
 * doInBackground takes three strings: a URL, a body and a method. When the method equals
 * objects.post, it adds three header properties and 8-second timeouts and writes the body. It
 * returns the reply text only for an HTTP 200 status. Every exception is logged and swallowed, so
 * the caller always receives a String, which is empty unless a 200 reply was read.
 */
package com.example.manikandan.ncdexandroid

import android.util.Log
import com.android.volley.TimeoutError
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLHandshakeException

class AsyncTask {

    /**
     * The type arguments mean String parameters, no progress values and a String result.
     */
    abstract class AsyncTaskClass  : android.os.AsyncTask<String,Void,String>(){

        interface MyAsyncTaskListener {
            fun onPreExecuteConcluded()
            fun onPostExecution(result: String)
            fun onDestroy()
        }
        private var mListener: MyAsyncTaskListener? = null
        var i = 0
        /**
         * Starts empty and is set only on a 200 reply, so every failure path returns "".
         */
        private var result = ""

        val objects = ObjectsURLS()

        fun setListener(listener: MyAsyncTaskListener?) {
            mListener = listener
        }


        override fun doInBackground(vararg params: String?): String {

            try {
                // A malformed params[0] throws MalformedURLException, which is caught by the final
                // Exception branch.
                val url = URL(params[0])
                Log.e("result", params[0].toString())
                val httpURLConnection = url.openConnection() as HttpURLConnection
                // Headers and timeouts are set only for the post method. Other methods keep the
                // connection's defaults.
                if (params[2] == objects.post)
                {
                    httpURLConnection.setRequestProperty(objects.clientserviceObject, objects.clientservice)
                    httpURLConnection.setRequestProperty(objects.authkeyObject, objects.authkey)
                    httpURLConnection.setRequestProperty(objects.servermaintenanceObject, objects.servermaintenance)
                    // The limits are in milliseconds. Passing one raises SocketTimeoutException,
                    // an IOException that lands in the final catch.
                    httpURLConnection.readTimeout = 8000
                    httpURLConnection.connectTimeout = 8000

                }

                httpURLConnection.requestMethod = params[2]


                if (params[2] == objects.post) {
                    // doOutput must be true before outputStream is requested, or the write fails.
                    httpURLConnection.doOutput = true
                    val outputStream = httpURLConnection.outputStream
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))

                    bufferedWriter.write(params[1])

                    bufferedWriter.flush()
                    bufferedWriter.close()
                    outputStream.close()
                }
                // Reading responseCode sends the request and blocks until the status line arrives.
                val responseCode = httpURLConnection.responseCode
                // For any other status, for example 404, only the code is logged and result stays
                // empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result = StreamReader().streamToString(httpURLConnection.inputStream)
                    Log.e("result", result)
                }
                Log.e("Response code",responseCode.toString())







            } catch (e: RuntimeException) {
                Log.e("out of time",e.toString())
            } catch (e: TimeoutError) {
                Log.e("Time out error",e.toString())
            } catch (e : TimeoutException){
                Log.e("Time out error",e.toString())

            } catch (sslHandshakeException : SSLHandshakeException){

            } catch (googlePlayServicesRepairableException : GooglePlayServicesRepairableException){
                Log.e("GPRepairableException",googlePlayServicesRepairableException.toString())

            } catch (googlePlayServicesNotAvailableException: GooglePlayServicesNotAvailableException){
                Log.e("SecurityException",googlePlayServicesNotAvailableException.toString())
            }catch (e: Exception) {


                // IOException from connecting, writing or reading ends up here.
                Log.e("Exception",e.toString())


            }
            return result
        }

        }
    }
