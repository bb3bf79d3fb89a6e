package com.prisavia.canplugin.protocoles.sectionprotocole

import java.util.concurrent.CopyOnWriteArrayList

object SectionBus {

    /**
     * Copy-on-write lets observers register or unregister during a notification; that notification
     * still iterates the earlier snapshot.
     */
    private val observers = CopyOnWriteArrayList<SectionObserver>()

    /**
     * Duplicates are kept, so adding twice gives two callbacks.
     */
    fun addObserver(o: SectionObserver) {
        observers.add(o)
    }

    fun removeObserver(o: SectionObserver) {
        observers.remove(o)
    }

    fun notify(general: Int, etat: IntArray) {
        // copie défensive de l'état transmis aux observateurs
        val safeCopy = etat.copyOf()
        // une exception levée par un observateur n'interrompt pas la notification des suivants
        observers.forEach { runCatching { it.onSectionUpdate(general, safeCopy) } }
    }
}
