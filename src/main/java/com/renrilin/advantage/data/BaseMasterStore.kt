package com.renrilin.advantage.data

import io.reactivex.subjects.BehaviorSubject

/** The streams the master store feeds beside its broadcasts: the myView and garage sections. */
abstract class BaseMasterStore {
    @JvmField
    val dataMyViewBehaviorSubject: BehaviorSubject<MyViewData> = BehaviorSubject.createDefault(MyViewData())

    @JvmField
    val dataMyGarageControllersSubject: BehaviorSubject<MyGarageRFControllers> =
        BehaviorSubject.createDefault(MyGarageRFControllers())
}
