/*
 * Splash-screen helpers: a delayed callback, plus two fire-and-forget background cleanups. The
 * first cleanup deletes every cache file older than 48 hours. The second permanently deletes
 * documents in the erased folder that were created more than seven days ago. Both chains run on
 * the io scheduler and ignore their results.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import android.os.Handler

import com.dallero.blackboard.model.KDIDocument

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.GregorianCalendar

class SplashScreenVM {

    fun runTimer(timeInSec: Long, onDone: () -> Unit) {
        // Handler() binds to the calling thread's Looper, so that thread must have one; 3 seconds
        // becomes 3000 ms.
        Handler().postDelayed({
            onDone()
        }, timeInSec * 1000)
    }

    fun cleanCacheBackground(context: Context) {
        Single.just(context.cacheDir)
            .subscribeOn(Schedulers.io())
            .map {
                if (it.isDirectory) {
                    val expire = Calendar.getInstance().timeInMillis - cacheLifeTime
                    // Unlike PDFGeneratorVM.cleanCache, this deletes expired files of any type.
                    it.listFiles().filter {
                        it.lastModified() < expire
                    }
                        .forEach {
                            it.delete()
                        }
                }
            }.subscribe()

        // The value is only a trigger to start the chain.
        Single.just('-')
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                GregorianCalendar().apply {
                    add(Calendar.DAY_OF_MONTH, -7) // remove 7 days from current
                }.time
            }
            .map { date ->
                KDIFolderVM().erasedFolder()?.documents?.where()?.lessThan(KDIDocument.DATE_CREATED_FIELD, date)?.findAll()?.toList()?.let {
                    // Runs only if an erased folder exists; the list may be empty.
                    KDIDocumentVM().permenentDelete(context, it)
                }
                // Returning Unit keeps the emitted value non-null, which RxJava 2 requires, even
                // when the chain above yields null.
                Unit
            }.subscribe()
    }
}
