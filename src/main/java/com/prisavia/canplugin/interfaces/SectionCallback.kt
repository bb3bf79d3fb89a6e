package com.prisavia.canplugin.interfaces

/**
 * Section listener fed by the notification loop only when a value changes.
 */
interface SectionCallback {
    fun onEtatGeneralChange(general: Int)    // Notification lorsque tableau de bord on
    fun onEtatSectionChange(section: IntArray)  // Notification lorsque section activée ou desactivée
}
