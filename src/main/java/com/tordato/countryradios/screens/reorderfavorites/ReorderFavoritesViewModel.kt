/*
 * Loads the favourites for the reorder screen and saves the edited order and deletions, reporting
 * back through LiveData. loadFavorites posts Loading, then Success or Failed, into favorites.
 * saveFavorites and cancel end in a uiEvent: CloseScreen after a save or a cancel, and SaveError
 * when the save fails. Work runs on the IO dispatcher, and results are posted only while the
 * coroutine is still active.
 */
package com.tordato.countryradios.screens.reorderfavorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ReorderFavoritesViewModel : ViewModel() {

    private val repository: UserContentRepository by lazy { UserContentRepository() }

    private val mutableFavorites = MutableLiveData<AppAsyncRequest<List<UserSelectedEntity>>>()
    private val mutableUiEvent = MutableLiveData<UiEvent>()

    val favorites: LiveData<AppAsyncRequest<List<UserSelectedEntity>>> = mutableFavorites.readOnly()
    val uiEvent: LiveData<UiEvent> = mutableUiEvent.readOnly()

    /** The user's order and deletions not saved yet; they outlive the screen's view. */
    var unsavedFavorites: List<UserSelectedEntity>? = null
    val unsavedDeleteIds = mutableListOf<Long>()

    private var favoritesJob: Job? = null
    private var saveJob: Job? = null

    sealed class UiEvent {

        object CloseScreen : UiEvent()

        data class SaveError(val throwable: Throwable) : UiEvent()

    }

    override fun onCleared() {
        super.onCleared()
        favoritesJob?.cancel()
        favoritesJob = null

        saveJob?.cancel()
        saveJob = null
    }

    fun loadFavorites() {
        // Cancelling the earlier load keeps an older, slower result from overwriting a newer one.
        favoritesJob?.cancel()
        mutableFavorites.postValue(AppAsyncRequest.Loading)
        favoritesJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Load
                val data = repository.getFavorites().distinct()

                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Success(data))
                }
            } catch (e: Exception) {
                // If the job was cancelled, isActive is false and no Failed is posted.
                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Failed(e))
                }
            }
        }
    }

    fun cancel() {
        // Closes without saving, and the pending edits are left as they are.
        mutableUiEvent.postValue(UiEvent.CloseScreen)
    }

    /**
     * Storage is changed before CloseScreen is posted, so the screen closes only after a
     * successful save.
     */
    fun saveFavorites(deleteIds: List<Long>, favorites: List<UserSelectedEntity>) {
        favoritesJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                repositoryReorderFavorites(deleteIds, favorites)

                if (isActive) {
                    mutableUiEvent.postValue(UiEvent.CloseScreen)
                }
            } catch (e: Exception) {
                if (isActive) {
                    mutableUiEvent.postValue(UiEvent.SaveError(e))
                }
            }
        }
    }

    /**
     * Runs on the calling thread; saveFavorites calls it on the IO dispatcher.
     */
    fun repositoryReorderFavorites(deleteIds: List<Long>, favorites: List<UserSelectedEntity>) {
        // Positions follow the list: the first item gets 0, and the repository lists favourites by
        // ascending position.
        val finalFavorites = favorites.mapIndexed { index, favorite ->
            // Copying object with new position
            favorite.copy(order = index)
        }
        // Deletions and the new order go to the repository in one call.
        repository.changeFavorites(deleteIds, finalFavorites)
    }

}
