package com.renrilin.advantage.launcher.room.model

/** One entry of assets/applist.json: an app the drawer may list, with its name and category. */
class AppFilterItem(var packageName: String?, var displayName: String?, var categoryName: String?)
