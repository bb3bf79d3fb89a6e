/*
 * Callback contract that SectionBus calls on each registered observer during notify.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole

interface SectionObserver {
    /**
     * etat is one copy of the caller's array, shared by every observer in that notify call;
     * SectionBus catches exceptions thrown here and still notifies later observers.
     */
    fun onSectionUpdate(general: Int, etat: IntArray)
}
