package com.renrilin.advantage.launcher.livedata

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.renrilin.advantage.AppsManager
import com.renrilin.advantage.launcher.room.dao.AppItemDao
import com.renrilin.advantage.launcher.room.db.AppItemRoomDatabase
import com.renrilin.advantage.launcher.room.model.AppItem
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Repository that offers ways to cache the list of apps that can be shown
 * on the screen.
 *
 */
class AppItemRepository(application: Application) : AppsManager {
   private val database = AppItemRoomDatabase.getDatabase(application)
   private val appItemDao = database.appItemDao()
   val allAppItems: LiveData<List<AppItem>> = appItemDao.getAllAppItems()

   fun insertAppItem(item: AppItem?) {
      // One task per insert. AsyncTask runs tasks one after another by default, so inserts apply
      // in call order. Call this from the main thread.
      InsertAppItemTask(appItemDao).execute(item)
   }

   /** Whether the drawer has an app to show; the stored list is read off the calling thread. */
   override fun hasApps(): Boolean =
      Single.fromCallable { appItemDao.getAllAppItemsRawQuery().any { it.isShown } }
         .subscribeOn(Schedulers.io()).blockingGet()

   /** Brings the stored list in line with the installed apps again. */
   override fun refresh(context: Context) = requestCleanup()

   /**
    * ask the database to run its cleanup task
    */
   fun requestCleanup(){
      database.requestCleanupTask()
   }

   /**
    * simple AsyncTask used to run the insert off the main thread
    * so the UI is not blocked
    */
   private class InsertAppItemTask(private val dao: AppItemDao?) : AsyncTask<AppItem?, Void?, Void?>() {
      override fun doInBackground(vararg params: AppItem?): Void? {
         // Only the first argument is inserted. A null item is passed to the dao as is.
         dao!!.insert(params[0])
         return null
      }
   }
}
