/*
 * Snapshot sent to Autoguide2 observers; engagementPoignee is required, other fields default to
 * null.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

data class Autoguide2State(
    val etatAutoguidage: Int? = null,
    val angleDec: Int? = null,
    val engagementPoignee: Boolean,
    val msgCanBrut: String? = null
)
