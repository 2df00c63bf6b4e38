@file:JvmName("JsonHolder")

package unnamed

import kotlinx.serialization.json.Json

/** The one JSON format of the stored and posted task data. */
@JvmField
val json = Json { ignoreUnknownKeys = true }
