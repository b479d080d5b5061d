/*
 * Shows a document's pages one per ViewPager screen, each as a zoomable ink-capable image with an
 * optional page counter. instantiateItem inflates a layout, re-reads the page through
 * KDIDocumentVM by id, loads its image file from the external files directory and adds the layout
 * to the container. The inflated layout itself is the key object, which isViewFromObject matches
 * by equality and destroyItem removes again.
 */
package com.dallero.blackboard.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.views.InkCapablePhotoView
import com.squareup.picasso.Picasso
import io.realm.RealmList
import java.io.File

class DocumentPageViewerPagerAdapter(val context: Context,
                                      private val docPages: RealmList<KDIPage>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun getCount() = docPages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater =  LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.fragment_doc_page_viewer,
                container, false)

        val docPageVM = KDIDocumentVM()
        // The page is fetched afresh by id rather than used from the list; the !! throws if the
        // view model finds no page with that id.
        val rlmPage: KDIPage = docPageVM.getPage(docPages[position].id)!!
        val docPageIV = layout.findViewById<InkCapablePhotoView>(R.id.docFragImageView)
        // The base image is shown only for an unenhanced page whose annotations are not legacy;
        // any enhancement or legacy annotations selects the combined image instead.
        val imagePath = if (rlmPage.enhanceLevel == 0 && !rlmPage.annotationsAreLegacy)
            rlmPage.baseImagePath else rlmPage.combinedImagePath
        Picasso.with(context).load(File(context.getExternalFilesDir(null), imagePath)).into(docPageIV)
        docPageIV.kdiPage = rlmPage


        if (docPages.size > 1) {
            val pageCounterTV = layout.findViewById<TextView>(R.id.pageCounterTV)
            pageCounterTV.visibility = View.VISIBLE
            // For position 2 of 5 pages this reads the page string, then " 3 / 5".
            pageCounterTV.text = context.getString(R.string.page) + " " + (position + 1) + " / " + docPages.size
        } else layout.findViewById<TextView>(R.id.pageCounterTV).visibility = View.GONE

        // Add the page layout...
        container.addView(layout)
        // This layout is the object ViewPager later passes to isViewFromObject and destroyItem.
        return layout
    }

    // "Destroys" the references to the given page,which is held at given position and at given object
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val v = `object` as View
        container.removeView(v)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting POSITION_NONE for every object makes notifyDataSetChanged destroy and rebuild
        // all live pages.
        return PagerAdapter.POSITION_NONE
    }
}
