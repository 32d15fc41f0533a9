/*
 * Shared scope on the IO dispatcher whose supervisor job keeps a failed child from cancelling its
 * siblings.
 */
package io.almetro.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AlmeTroCoroutineScope {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
