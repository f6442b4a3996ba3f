/*
 * Connects Firestore documents to RxJava PublishSubjects that callers subscribe to. It covers
 * membership, per-lock data, per-camera data and an aggregate lock list with a message. Every
 * listener registration is stored so the matching remove method can detach it. The lock and camera
 * add methods first remove earlier listeners, and updateMembershipListener replaces the membership
 * listener. The snapshot handlers turn errors, missing snapshots and most parse failures into
 * fallback values, such as not-a-member, placeholder lock or camera records, or empty lists,
 * instead of error events. PublishSubjects do not replay, so a subscriber sees only values emitted
 * after it subscribes.
 */
package com.renrilin.advantage.locks

import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.doorbell.models.CameraDataImport
import com.renrilin.advantage.doorbell.models.CameraDetail
import com.renrilin.advantage.locks.firestoremodel.FireStoreRegistrationImport
import com.renrilin.advantage.locks.firestoremodel.LockDataImport
import com.renrilin.advantage.locks.firestoremodel.Registration
import com.renrilin.advantage.locks.model.AllLocksDataImport
import com.renrilin.advantage.locks.model.LockDetail
import com.renrilin.advantage.membership.model.MembershipStatus
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import io.reactivex.subjects.PublishSubject

class FireStoreService(private val firestore: FirebaseFirestore){
    // store the listeners so we can unsubscribe later
    private var membershipListener: ListenerRegistration? = null
    /**
     * Holds one registration per lock document. addLockListeners fills it and removeLockListeners
     * empties it.
     */
    private val lockListeners: MutableList<ListenerRegistration> = mutableListOf()
    private val cameraListeners: MutableList<ListenerRegistration> = mutableListOf()
    private var allLocksListener: ListenerRegistration? = null

    /**
     * Values are emitted from Firestore listener callbacks through onNext. No subject ever
     * receives onError or onComplete here.
     */
    val lockDataSubject: PublishSubject<LockDataImport> = PublishSubject.create<LockDataImport>()
    val registrationSubject: PublishSubject<Registration> = PublishSubject.create<Registration>()
    val cameraDataSubject = PublishSubject.create<CameraDataImport>()
    val allLocksSubject = PublishSubject.create<List<LockDetail>>()
    val messageSubject = PublishSubject.create<String>()

    /**
     * A single shared fallback, emitted whenever membership cannot be read or the document has no
     * data.
     */
    private val notRegisteredRegistration = Registration(MembershipStatus.NotAMember)

    private fun handleCameraSnapshot(
        cameraDetail: CameraDetail,
        snapshot: DocumentSnapshot?,
        e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            log("Camera - addCameraListener error")
            when (e.code) {
                FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
                    log("Camera - Permission denied - nothing to do at the moment")
                }

                else -> {
                    log(e)
                }
            }
            // On any error, a placeholder carrying only the id and name is emitted, so consumers
            // still get an entry for this camera.
            cameraDataSubject.onNext(CameraDataImport(cameraDetail.id, cameraDetail.name))

            return

        }

        if (snapshot == null) {
            log("Camera - snapshot was null assuming no data")
            cameraDataSubject.onNext(CameraDataImport(cameraDetail.id, cameraDetail.name))

            return
        }

        // If toObject throws, for example on a field type mismatch, the failure is handled the
        // same as a null result.
        val cameraDataImport: CameraDataImport? = try {
            snapshot.toObject(CameraDataImport::class.java)
        } catch (f: Exception) {
            log("Camera - Error parsing the data from FireStore")
            null
        }


        cameraDataImport?.let {
            log("Camera - Successfully received camera data $it")
            // The name from the local CameraDetail replaces whatever name the stored document
            // carried.
            cameraDataSubject.onNext(it.copy(name = cameraDetail.name))

        } ?: run {
            log("Camera - Error parsing data for ${cameraDetail.id}")
            cameraDataSubject.onNext(CameraDataImport(cameraDetail.id, cameraDetail.name))
        }
    }

    private fun addMembershipListener(path: String) {
        log("Membership - adding membership listener to $path")

        // The path is used as a document id inside the allowedAccessList collection.
        val membershipRef = firestore.collection("allowedAccessList").document(path)

        membershipListener = membershipRef.addSnapshotListener { snapshot, e ->
            handleMembershipSnapshot(snapshot, e)
        }
    }


    private fun handleMembershipSnapshot(
        snapshot: DocumentSnapshot?,
        e: FirebaseFirestoreException?
    ) {

        if (e != null) {
            log("addMembershipListener error")
            when (e.code) {
                FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
                    log("Membership - Permission denied - nothing to do at the moment")
                }

                else -> {
                    log(e)
                }
            }
            registrationSubject.onNext(notRegisteredRegistration)
            return
        }

        // A document with data is parsed. If parsing fails, nothing is emitted, unlike the error
        // and no-data paths.
        if (snapshot?.data != null) {
            log("Membership - snapshot received")
            val dataImport: FireStoreRegistrationImport? = try {
                snapshot.toObject(FireStoreRegistrationImport::class.java)
            } catch (f: Exception) {
                log("Membership - Error parsing the membership data from FireStore")
                null
            }

            dataImport?.let {
                log("Membership - successfully received membership data")
                registrationSubject.onNext(it.data())
            } ?: run {
                log("Membership - Error parsing membership data")
            }

        } else if (snapshot?.data == null) {
            log("membership snapshot was null assuming we need to register")
            registrationSubject.onNext(notRegisteredRegistration)
        }
    }

    private fun log(o: Any?) {
        // A new TaggedLogger is created on every call.
        TaggedLogger("FireStoreService").logObject(o)
    }

    private fun removeMembershipListener() {
        log("Removing membership listener")
        membershipListener?.remove()
        membershipListener = null
    }

    fun removeAllLocksListener() {
        log("removeAllLocksListener called")
        // An empty list is emitted before detaching, so subscribers clear any locks they show.
        // messageSubject is left unchanged.
        allLocksSubject.onNext(emptyList())
        allLocksListener?.remove()
        allLocksListener = null
    }

    fun removeCameraListeners() {
        cameraListeners.forEach {
            it.remove()
        }
        cameraListeners.clear()
    }

    fun removeLockListeners() {
        // The check only skips the log line when there is nothing to remove.
        if (lockListeners.isNotEmpty()) {
            log("Removing all lock listeners")
            lockListeners.forEach {
                it.remove()
            }
            lockListeners.clear()
        }
    }

    fun addCameraListeners(tspId: String, cameras: List<CameraDetail>) {
        // Earlier camera listeners are detached first, so repeated calls replace the listeners
        // instead of stacking duplicates.
        removeCameraListeners()
        cameras.forEach {
            log("Camera - camera listener to $tspId, ${it.id}")

            val cameraDataRef = firestore.collection("myViewData").document(tspId)
                .collection("cameraData")
                .document(it.id)

            // Firestore calls this once with the current state and again on every change. Each
            // callback uses the CameraDetail captured for its own document.
            val listener = cameraDataRef.addSnapshotListener { snapshot, e ->
                handleCameraSnapshot(it, snapshot, e)
            }
            cameraListeners.add(listener)
        }

    }


    private fun handleLockSnapshot(
        lockDetail: LockDetail,
        snapshot: DocumentSnapshot?,
        e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            when (e.code) {
                FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
                    log("Locks - Permission denied - nothing to do at the moment")
                }

                else -> {
                    log(e)
                }
            }
            // On error, a record holding only the lock id is emitted.
            lockDataSubject.onNext(LockDataImport(lockDetail.id))

            return

        }

        if (snapshot == null) {
            log("Locks - snapshot was null assuming no data")
            lockDataSubject.onNext(LockDataImport(lockDetail.id))

            return
        }

        val dataImport: LockDataImport? = try {
            snapshot.toObject(LockDataImport::class.java)
        } catch (f: Exception) {
            log("Locks - Error parsing the data from FireStore")
            null
        }

        dataImport?.let {
            log("Locks - Successfully received lock data ${snapshot.data}")
            lockDataSubject.onNext(it)
        } ?: run {
            log("Locks - Error parsing data for ${lockDetail.id}")
            // On a parse failure, the id is passed as bleMac together with the local display name.
            // The error and null paths above pass only the id positionally.
            lockDataSubject.onNext(LockDataImport(bleMac = lockDetail.id, displayName = lockDetail.name))
        }
    }


    fun addLockListeners(tspId: String, lockDetails: List<LockDetail>) {
        log("adding lock listener")
        removeLockListeners()
        lockDetails.forEach {
            val lockDataRef = firestore.collection("myViewData").document(tspId)
                .collection("lockData")
                .document(it.id)
            val listener = lockDataRef.addSnapshotListener { snapshot, e ->

                handleLockSnapshot(it, snapshot, e)
            }
            lockListeners.add(listener)

        }
    }

    fun updateMembershipListener(path: String) {
        removeMembershipListener()
        // An empty path leaves no membership listener attached.
        if (path.isNotEmpty()) addMembershipListener(path)
    }

    /**
     * The whole lock list lives in one document, "tspLockData", under the site's lockData
     * collection.
     */
    fun getAllLocks(tspId: String) {
        log("getAllLocks - getting all locks for $tspId")
        val lockDataRef = firestore.collection("myViewData").document(tspId)
            .collection("lockData")
            .document("tspLockData")
        allLocksListener = lockDataRef.addSnapshotListener { snapshot, e ->
            if (e != null) {
                log("getAllLocks - error")
                when (e.code) {
                    FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
                        log("getAllLocks - Permission denied - nothing to do at the moment")
                    }

                    else -> {
                        log(e)
                    }
                }
                allLocksSubject.onNext(emptyList())
                return@addSnapshotListener
            }

            log("getAllLocks - snapshot received")
            val dataImport: AllLocksDataImport? = try {
                // A null snapshot gives a null import, which then falls through to the empty
                // default.
                snapshot?.toObject(AllLocksDataImport::class.java)
            } catch (f: Exception) {
                log("getAllLocks - Error parsing the data from FireStore")
                null
            }
            // Example: for a missing or unparseable document, AllLocksDataImport(emptyList()) is
            // used, so an empty list and an empty message are emitted.
            val allLocksData = dataImport ?: AllLocksDataImport(emptyList())

            // Entries whose toLockDetail returns null are dropped. For example, three stored
            // entries with one unconvertible entry emit a list of two.
            val allLockDetails = (allLocksData.locks ?: emptyList())
                .mapNotNull { it.toLockDetail() }

            log("getAllLocks - received lock data $allLockDetails")
            allLocksSubject.onNext(allLockDetails)

            // The message is emitted after the lock list on every non-error snapshot, as an empty
            // string when it is absent. It is not emitted on error.
            val message = allLocksData.message ?: ""
            messageSubject.onNext(message)
        }
    }

}
