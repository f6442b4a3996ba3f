/*
 * Exposes the repository's live list of app items to the UI and forwards insert and cleanup
 * requests to one AppItemRepository built from the Application.
 */
package com.renrilin.advantage.launcher.livedata

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.renrilin.advantage.launcher.room.model.AppItem

/**
 * Holds the app items in memory
 * for as long as it is required
 */
class AppItemViewModel(application: Application) : AndroidViewModel(application){
   private val repository : AppItemRepository = AppItemRepository((application))
   val appItems: LiveData<List<AppItem>> = repository.allAppItems

   fun insertAppItem(item : AppItem?){
      repository.insertAppItem(item)
   }

   /**
    * Items go through the repository one at a time, each as its own insert, so an empty list does
    * nothing.
    */
   fun insertAllAppItems(appItemList: List<AppItem>){
      for(item in appItemList){
         repository.insertAppItem(item)
      }
   }

   fun cleanup(){
      repository.requestCleanup()
   }
}
