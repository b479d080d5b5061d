/*
 * Shows a seven-page swipeable tutorial: a ViewPager fed by TutoPagerAdapter builds one
 * TutoFragment per position, and a CircleIndicator follows the current page. Each fragment reads
 * its index from its arguments and picks its title, image and button text from parallel lists of
 * seven entries. The activity rewires the shared Continue and Skip buttons from the pager's scroll
 * callback, so the last index 6 is written out there and must stay in step with getCount and the
 * list sizes. The Continue button finishes the activity only on that last page.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dallero.blackboard.R
import com.dallero.blackboard.utilities.ExtraKeyStrings
import me.relex.circleindicator.CircleIndicator
import pl.droidsonroids.gif.GifImageView

class WalkthroughActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<ViewPager>(R.id.viewPager).adapter = TutoPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            // Called repeatedly while a page is dragged or settling, with position being the
            // leftmost visible page, so the button labels and click listeners are replaced on
            // every callback and only match the final page once scrolling stops there.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // check if we're on the last slide
                // on the last slide, show the final button
                if (position == 6) {
                    findViewById<Button>(R.id.tutoContinueButton).text = getString(R.string.get_started)
                    findViewById<Button>(R.id.tutoContinueButton).setOnClickListener {
                        // clicking the button takes you back
                        this@WalkthroughActivity.finish()
                    }
                    findViewById<Button>(R.id.tutoSkipButton).visibility = View.GONE

                } else {
                    findViewById<Button>(R.id.tutoContinueButton).text = getString(R.string.continue_string)
                    // Continue targets the page after the one this callback reported, e.g. settled
                    // on page 2 it moves the pager to 3.
                    findViewById<Button>(R.id.tutoContinueButton).setOnClickListener {
                        // clicking the button proceeds to next fragment
                        findViewById<ViewPager>(R.id.viewPager).currentItem = position + 1
                    }
                    findViewById<Button>(R.id.tutoSkipButton).visibility = View.VISIBLE
                    // Skip jumps straight to index 6, the seventh and last page, whose own scroll
                    // callback then hides this button.
                    findViewById<Button>(R.id.tutoSkipButton).setOnClickListener {
                        // going to the final tutorial, skipping all the steps in between
                        findViewById<ViewPager>(R.id.viewPager).currentItem = 6
                    }
                }
            }

            // Left empty because all button state is driven from onPageScrolled above.
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

            }
        })
        // indicator is another nice little library for viewpager indicators
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    // view pager adapter!
    class TutoPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Called only when the pager has no fragment for this position yet; FragmentPagerAdapter
         * keeps created fragments in the fragment manager, and the behavior flag resumes only the
         * page on screen.
         */
        override fun getItem(position: Int): Fragment {
            return TutoFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Must match the seven entries in each TutoFragment list and the last index 6 used by
            // the activity's listener.
            return 7
        }
    }

    class TutoFragment(): Fragment() {
        companion object {
            // factory for the fragments in the view pager
            fun newInstance(position: Int): TutoFragment {
                // Position travels in the arguments Bundle rather than a constructor parameter,
                // because the framework recreates fragments through the no-argument constructor
                // and restores only their arguments.
                val fragment    = TutoFragment()
                val args        = Bundle()
                args.putInt(ExtraKeyStrings.POSITION, position)
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // inflate the layout
            val view = inflater.inflate(R.layout.fragment_tuto_page, container, false)
            // requireArguments throws if the fragment was built without newInstance, and an index
            // outside 0..6 would fail on the list lookups below.
            val position = this.requireArguments().getInt(ExtraKeyStrings.POSITION)

            // assign titles, images and button texts
            val titleList           = listOf(getString(R.string.tutorial_1_title), getString(R.string.tutorial_2_title), getString(R.string.tutorial_3_title), getString(R.string.tutorial_4_title), getString(R.string.tutorial_5_title), getString(R.string.tutorial_6_title), getString(R.string.tutorial_7_title))
            // The three lists are parallel and indexed by position, so adding a page means adding
            // one entry to each and raising getCount.
            val tutoImageList       = listOf(R.drawable.tuto_1, R.drawable.tuto_2, R.drawable.tuto_3, R.drawable.tuto_4, R.drawable.tuto_5, R.drawable.tuto_6, R.drawable.tuto_4)
            val buttonStringList    = listOf(getString(R.string.tutorial_1_subtitle), getString(R.string.tutorial_2_subtitle), getString(R.string.tutorial_3_subtitle), getString(R.string.tutorial_4_subtitle), getString(R.string.tutorial_5_subtitle), getString(R.string.tutorial_6_subtitle), getString(R.string.tutorial_7_subtitle))
            view.findViewById<GifImageView>(R.id.tutoImageView).setImageResource(tutoImageList[position])
            view.findViewById<TextView>(R.id.tutoTitle).text = titleList[position]
            view.findViewById<Button>(R.id.tutoButton).text = buttonStringList[position]
            // Only the first page turns its button into an underlined link in the primary colour
            // that opens the URL string resource in whichever app handles ACTION_VIEW.
            if (position == 0) {
                view.findViewById<Button>(R.id.tutoButton).paintFlags = view.findViewById<Button>(R.id.tutoButton).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                view.findViewById<Button>(R.id.tutoButton).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                view.findViewById<Button>(R.id.tutoButton).setOnClickListener {
                    val uri = getString(R.string.blackboard_learn_url)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
            }

            // Pages 0 and 1 hide the logo with INVISIBLE rather than GONE, so it keeps its space
            // and the layout does not shift between pages, and draw the title in black.
            if (position < 2) {
                view.findViewById<ImageView>(R.id.tutoCarbonCopyLogo).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.tutoTitle).setTextColor(Color.BLACK)
            }

            return view
        }
    }
}
