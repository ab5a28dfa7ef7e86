package p.haeg.adapters

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A single process-wide instance, so the count and last result are shared by every ad.
 */
object RewardCallTracker : BaseTracker() {

    /**
     * Counter for the number of times the reward call has been made.
     */
    private val rewardCallCount = AtomicInteger(0)

    /**
     * Variable to store the last result of the reward call.
     */
    private var lastResult: Int = -1


    /**
     * Gets the current count of reward call invocations.
     *
     * @return The count of times the reward call has been made.
     */
    @JvmStatic
    fun getRewardCallCount(): AtomicInteger = rewardCallCount

    /**
     * Gets the result of the last reward call.
     *
     * @return The last result, or -1 after a reset.
     */
    fun getLastResult(): Int = lastResult

    /**
     * Resets the reward call count and last result to their default values.
     */
    fun reset() {
        rewardCallCount.set(0)
        lastResult = -1
    }

    /**
     * Logs the reward information after a delay of 1500 milliseconds, checks whether the
     * reward method was invoked correctly and resets the tracker afterwards.
     *
     * @param log The log message to be written.
     */
    fun logReward(log: String) {
        // The check runs after 1500 ms so reward calls made in that window are included in the
        // count.
        CoroutineScopeProvider.coroutineScope().launch {
            delay(1500L)
            // The "ABNORMAL_AD ->" marker is replaced with the current call count.
            logInfo(
                "REWARD -> ${
                    log.replace(
                        "ABNORMAL_AD ->",
                        "RewardCallCount[${getRewardCallCount()}] "
                    )
                }"
            )

            // Flag when the reward method was not invoked exactly once
            if (getRewardCallCount().get() != 1) {
                logWarning("Reward method invocation is incorrect [${getRewardCallCount()}] Should be invoked only once!")
            }

            if (getLastResult() != 100) {
                getLastResult()
            }

            if (!RewardCallTracker.hasResult()) {
                // The error code is the CHECKBOX code followed by the tracker's result code.
                logError("${ConfigStatus.CHECKBOX.code}${RewardCallTracker.getResultCode()}")
            }

            // Reset after every check so the next ad starts from 0 and -1.
            RewardCallTracker.reset()
        }
    }
}
