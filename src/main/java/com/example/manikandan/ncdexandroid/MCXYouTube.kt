/*
 * A fragment that lists up to 25 videos, read as JSON from one of two URLs held by ObjectsURLS,
 * and changes source when the user picks a tab. onCreateView finds the views, loads the first
 * source and then calls tabValidations to attach the tab listener. Each load goes through
 * videoFromCommodity, which queues a Volley request, turns each entry into a VideoDataItems and
 * sets a new YouTubeVideoList as the RecyclerView adapter. The Volley callbacks use videos and
 * coordinatorLayout, so both must be assigned before the first load; failures show a Snackbar
 * carrying variables.error.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.app.ProgressDialog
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
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabItem
import com.google.android.material.tabs.TabLayout

import org.json.JSONException
import org.json.JSONObject

class MCXYouTube : Fragment() {


    lateinit var videos: RecyclerView
    /**
     * Supplies the two feed URLs and the error text; tabValidations and the NullPointerException
     * path each replace it with a fresh instance.
     */
    lateinit var variables: ObjectsURLS
    lateinit var coordinatorLayout: CoordinatorLayout

    lateinit var tabLayout: TabLayout
    lateinit var commodity: TabItem
    lateinit var crudeoil: TabItem

    lateinit var mStringRequest: StringRequest
    lateinit var mRequestQueue: RequestQueue


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_mcxyoutube, container, false)
        videos = view.findViewById(R.id.videolist)
        videos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Created before the first load, because videoFromCommodity reads commoditynews from it.
        variables = ObjectsURLS()

        // Keeping 30 off-screen item views is more than the 25 rows a load can list, so rows
        // scrolled away from one list are kept rather than rebound.
        videos.setItemViewCacheSize(30)
        coordinatorLayout = view.findViewById(R.id.youtube)
        tabLayout = view.findViewById(R.id.maintablayout)
        // This load runs before the listener exists, so tab 0's content appears without any
        // selection event.
        videoFromCommodity(variables.commoditynews)    //set the Default Query
        //tab Validations Tab layout
        tabValidations()

        return view


    }

    //Tab look validations
    fun tabValidations() {

        variables = ObjectsURLS()
        //tab selected listener to look variouse event performs
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Position 1 loads crudenewsvideos; position 0 and any other position load
            // commoditynews. Reselecting the current tab does nothing, so it does not reload.
            override fun onTabSelected(tab: TabLayout.Tab) {

                if (tab.position == 0) {
                    videoFromCommodity(variables.commoditynews)
                } else if (tab.position == 1) {
                    videoFromCommodity(url = variables.crudenewsvideos)

                } else {
                    videoFromCommodity(variables.commoditynews)
                }
            }
        })

    }

    /**
     * Fetches url as JSON and lists entries from its "items" array. Each entry needs
     * snippet.publishedAt, snippet.title, snippet.resourceId.videoId and
     * snippet.thumbnails.high.url; one missing key throws JSONException and drops the whole
     * response, with the error text shown.
     */
    fun videoFromCommodity(url: String) {

        // The app's one shared queue, started once, rather than a new queue and threads per load.
        val queue = ImageRetrieve.getInstance(context?.applicationContext)!!.requestQueue
        // The dialog opens before the request is queued; every reply or error dismisses it.
        val progressDialog = ProgressDialog.show(context, "", "Please wait...", true)
        val alertDialog = AlertDialog.Builder(context).create()
        val mRequest = JsonObjectRequest(Request.Method.GET, url, null, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {

                    val list = ArrayList<VideoDataItems>()
                    val videoList = YouTubeVideoList(list)
                    val items = response.getJSONArray("items")
                    // The loop is capped at 25 entries: 40 items read indices 0 to 24, 10 items
                    // read 0 to 9, and an empty array gives an empty list.
                    for (i in 0 until if (items.length() > 25) 25 else items.length()) {
                        val obj = items.getJSONObject(i)
                        Log.e("Image", obj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"))
                        val snippet = obj.getJSONObject("snippet")
                        val resourceId = snippet.getJSONObject("resourceId")
                        val publishedAt = snippet.getString("publishedAt")
                        val title = snippet.getString("title")
                        val videoID = resourceId.getString("videoId")
                        val videoimage = obj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url")
                        list.add(VideoDataItems(publishedAt, title, videoID, videoimage))
                    }
                    // The adapter is set only after the loop finishes, so a JSON error partway
                    // through leaves the previous list on screen.
                    videos.adapter = videoList

                } catch (e: JSONException) {
                    variables.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), variables.error)
                } catch (nulle: NullPointerException) {
                    // This path shows an indefinite Snackbar in default colours, not the coloured
                    // one from the JSON error path.
                    variables = ObjectsURLS()
                    Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
                }
                progressDialog.dismiss()
                alertDialog.dismiss()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                progressDialog.dismiss()
                alertDialog.dismiss()
                variables.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), variables.error)
            }
        })
        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, which is why they can touch views directly.
        queue.add(mRequest)
    }
}
