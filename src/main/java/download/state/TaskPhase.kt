package download.state

/**
 * Three task phases, each with a fixed integer code: Active 0, Failed 1, Completed 2.
 */
enum class TaskPhase {
    Active, Failed, Completed;

    val code: Int get() =
        when (this) {
            Active -> 0
            Failed -> 1
            Completed -> 2
        }

    companion object
}
