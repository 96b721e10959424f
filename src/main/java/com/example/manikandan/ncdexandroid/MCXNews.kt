/*
 * Loads a news list in two steps. GetNEWSUrl posts to a configured endpoint, reads a feed URL from
 * the reply, and passes it to mcxtrackernews. mcxtrackernews then fetches that URL with Volley and
 * fills the RecyclerView. onCreateView builds the list and starts the first step, and onDestroy
 * cancels it. Each failure is shown as a snackbar on the coordinator layout. The `variables` field
 * is shared by both steps and is replaced with a fresh ObjectsURLS whenever a NullPointerException
 * is caught.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class MCXNews:Fragment() {

    /**
     * Assigned in onCreateView and read in onDestroy so the first request can be cancelled.
     */
    lateinit var task:AsyncTask.AsyncTaskClass
    var variables = ObjectsURLS()

    lateinit var news: RecyclerView
    lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Shows a blocking spinner before the request runs, then parses the reply in onPostExecute to
     * decide between loading the feed and showing a message.
     */
    inner class GetNEWSUrl : AsyncTask.AsyncTaskClass() {
        var progressDialog: ProgressDialog? = null
        var bitmap: Bitmap? = null
        var alertDialog: AlertDialog? = null
        override fun onPreExecute() {
            progressDialog= ProgressDialog.show(context,"", "Please wait...", true)
            alertDialog = AlertDialog.Builder(context).create()
        }

        override fun onPostExecute(result: String) {

            this.progressDialog!!.dismiss()
            this.alertDialog!!.dismiss()

            try {

                val jsonobject = JSONObject(result)
                // A reply without the code key shows nothing. A code that is neither success nor
                // fail is also silently ignored.
                if (jsonobject.has(objects.code)) {
                    if (jsonobject.getString(objects.code) == objects.success) {

                        val getResultArray = jsonobject.getJSONArray(objects.result)
                        // Only the first result entry is read. An empty array throws
                        // JSONException, which shows the error text.
                        val resultobject = getResultArray.getJSONObject(0)

                        if (resultobject.has("newsurl")) {
                            // A missing newsurl key shows resourceEmpty, while a present but empty
                            // value shows datasDidNotReceived.
                            if (resultobject.getString("newsurl") != "") {
                                mcxtrackernews(resultobject.getString("newsurl"))
                            } else {
                                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), getString(R.string.datasDidNotReceived))
                            }

                        } else {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), getString(R.string.resourceEmpty))
                        }


                    } else if (jsonobject.getString(objects.code) == objects.fail) {
                        // The server's own message is shown only when the message key exists.
                        // Otherwise a fail reply shows nothing.
                        if (jsonobject.has(variables.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), jsonobject.getString("message"))
                        }
                    }
                }

            } catch (e: JSONException) {
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            } catch (e: NullPointerException) {
                // An indefinite snackbar stays on screen until the user dismisses it, unlike the
                // other messages.
                variables = ObjectsURLS()
                Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
            }

            this.progressDialog!!.dismiss()
            this.alertDialog!!.dismiss()
        }
    }
    lateinit var newsList: NewsList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mcxnews,container,false)
        news = view.findViewById(R.id.mcxnews)
        news.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        // Keeps up to 30 off-screen item views bound, so scrolling back does not rebind them.
        news.setItemViewCacheSize(30)
        coordinatorLayout = view.findViewById(R.id.mcxnewslist)
        variables = ObjectsURLS()
        // Starts the first step with the endpoint, an empty second argument and the post value,
        // and keeps the handle for cancellation.
        task = GetNEWSUrl().execute(variables.mcxnews,"",variables.post) as AsyncTask.AsyncTaskClass
        return view
    }

    override fun onDestroy() {
        // Passing true lets a running task be interrupted, not just skipped.
        task.cancel(true)
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }
    fun mcxtrackernews(mcxtrackernews:String){

        // The app's one shared queue, started once, rather than a new queue and threads per load.
        val queue = ImageRetrieve.getInstance(context?.applicationContext)!!.requestQueue
        // The spinner shows while the request runs, and every reply or error dismisses it.
        val progressDialog =  ProgressDialog.show(context, "", "Please wait...", true)
        val alertDialog = AlertDialog.Builder(context).create()
        // The GET has no body. Volley runs these listeners on the main thread, so views can be
        // touched directly.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, mcxtrackernews, null, object : Response.Listener<JSONObject> {

            override fun onResponse(response: JSONObject) {

                try {

                    val items = ArrayList<NewsDataItems>()
                    // The adapter is attached only after the loop finishes. If any entry fails to
                    // parse, the RecyclerView keeps its previous adapter.
                    val newsList = NewsList(items)
                    val getNews = response.getJSONArray("items")


                    // Each entry must have title, description, pubDate, thumbnail and link, or
                    // getString throws. For example, three complete entries give three items in
                    // feed order.
                    for (news in 0 until getNews.length()) {
                        val getNewsData = getNews.getJSONObject(news)
                        val title = getNewsData.getString("title")
                        val description = getNewsData.getString("description")
                        val date = getNewsData.getString("pubDate")
                        val image = getNewsData.getString("thumbnail")
                        val link = getNewsData.getString("link")

                        items.add(NewsDataItems(title,description,date,image,link))
                    }

                    news.adapter = newsList
                } catch (e1: JSONException) {
                    variables.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), variables.error)
                } catch (e2: NullPointerException) {
                    variables = ObjectsURLS()
                    Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
                }
                // Runs after either success or a caught exception, so the spinner never stays up
                // after a reply.
                progressDialog.dismiss()
                alertDialog.dismiss()
            }
        }, Response.ErrorListener {
            progressDialog.dismiss()
            alertDialog.dismiss()
            variables.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), variables.error)
        })
        // Returns at once, and the reply arrives later through one of the listeners above.
        queue.add(jsonObjectRequest)


    }
}
