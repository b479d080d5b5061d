/*
 * Shows the splash layout and starts cache cleaning. When runTimer(2) fires its callback, it opens
 * ArchiveActivity.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dallero.blackboard.R
import com.dallero.blackboard.viewmodel.SplashScreenVM

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate( savedInstanceState : Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_main )

        SplashScreenVM().apply {
            runTimer( 2 ) {
                startActivity( Intent( this@SplashScreenActivity, ArchiveActivity::class.java ))
                // Finishing removes the splash from the back stack.
                finish()
            }

            cleanCacheBackground( this@SplashScreenActivity )
        }
    }
}
