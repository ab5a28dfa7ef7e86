/*
 * Statistics sink for a play attempt. Playable-level calls mark its start, success or parse
 * failure, and wrapper-level calls report each stream wrapper tried, as well as player errors with
 * their tag, type and code.
 */
package com.garlano.ituner.media.service2.dependencies.quality

import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper

/** Records how the streams of a playable start, play and fail, for the play statistics. */
interface RadioStatisticsRepository {
    fun reportPlayableBegin(playable: Playable, statisticsOpenSource: String?)
    fun reportWrapperBegin(wrapper: StreamWrapper)
    fun reportWrapperPrepared()
    fun reportWrapperHasMetadata()
    fun reportPlayableEndWithSuccess()
    fun reportPlayableParseError()
    fun reportWrapperError()
    fun reportPlayerError(playerTag: String, errorType: Int, errorCode: Int)
}
