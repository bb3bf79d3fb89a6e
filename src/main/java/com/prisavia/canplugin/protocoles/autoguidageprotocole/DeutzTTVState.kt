/*
 * Snapshot sent to DeutzTTV observers; engagementPoignee is required, other fields default to
 * null.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

data class DeutzTTVState(
    val angleRoueDeg: Float? = null,
    val etatAutoguidage: Int? = null,
    val angleDec: Int? = null,
    val engagementPoignee: Boolean,
)
