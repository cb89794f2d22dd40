/*
 * Keeps the current user in memory, in AppPreferences.user and in the database. login and logout
 * change memory and preferences at once, then queue the database write on one background thread
 * and return its Job. loadUser fills memory from the database.
 */
package com.quabeno.clarii.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.database.entity.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * The logged-in user, kept in Room's t_user so that it survives a restart. Every change is posted
 * to loginState, which the main screen observes (as userChanged()) to tell the page.
 */
object UserManager {
    /**
     * Volatile, so a user set on one thread is seen at once by readers on others.
     */
    @Volatile
    var currentUser: User? = null
        private set

    /**
     * postValue delivers on the main thread; if several values are posted before delivery,
     * observers get only the last.
     */
    val loginState = MutableLiveData<Boolean>()

    /** One thread, so that the saves are applied in the order of the changes. */
    private val saves = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    val isLoggedIn: Boolean get() = currentUser != null

    /**
     * Empty string, not null, when nobody is logged in.
     */
    val userCode: String get() = currentUser?.usercode ?: ""

    fun currentUser(): User? = currentUser

    fun userChanged(): LiveData<Boolean> = loginState

    /** Reads the saved user; called off the main thread. */
    fun loadUser() {
        // Takes the first t_user row; null when the table is empty, which posts false.
        currentUser = ClariiDatabase.getInstance().getUserDao().getUser()
        loginState.postValue(currentUser != null)
    }

    /** Makes user the current one; it is saved in the background, after any earlier change. */
    fun login(user: User): Job {
        // Memory and preferences change before the database, so readers see the new user while the
        // save is still queued.
        currentUser = user
        AppPreferences.user = user.usercode
        loginState.postValue(true)
        return saves.launch {
            ClariiDatabase.getInstance().getUserDao().run {
                // Clearing first keeps at most one row, which getUser's LIMIT 1 reads back.
                deleteAll()
                insert(user)
            }
        }
    }

    /**
     * The returned Job completes when the row is deleted, so a caller can join it to wait.
     */
    fun logout(): Job {
        currentUser = null
        AppPreferences.user = ""
        loginState.postValue(false)
        return saves.launch { ClariiDatabase.getInstance().getUserDao().deleteAll() }
    }
}
