package com.prisavia.coroutineplugin

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* Spécifique Kotlin */
class CoroutinePlugin(private val callback: JavaCallback) {

    /* Initialisation du job coroutine */
    private var job: CompletableJob = Job()
    /**
     * The scope is bound to job, so cancelling job cancels every coroutine launched from it.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Main + job)


    // Lance la coroutine sur le thread principal
    fun startCoroutine(){
        // Vérifier si le job est annulé pour relancer la coroutine
        if (job.isCancelled) {
            // A cancelled Job cannot start new children, so launching on the old scope would never
            // run; a fresh job and scope are created instead.
            job = Job() // Créer un nouveau job si le job est annulé
            coroutineScope = CoroutineScope(Dispatchers.Main + job)
        }
        println("Start coroutine...")
        coroutineScope.launch{
            coroutine() // Délégation vers la fonction coroutine
        }
    }



    // Fonction pour arrêter proprement la coroutine
    fun stopCoroutine(){
        println("Stop coroutine...")
        // After this, the next startCoroutine replaces the job instead of reusing it.
        job.cancel() // Annule le Job proprement et la coroutine
    }



    // Les fonctions Coroutine DOIVENT ÊTRE SUSPEND
    private suspend fun coroutine() {
        // Ten ticks one second apart, about 10 s in all; delay is a cancellation point, so
        // stopCoroutine ends the loop at the next tick.
        repeat(10) {
            // Appel du JavaCallback sur le thread principal
            callback.onJavaCallback(it.toString())

            println(it)
            delay(1000)
        }


    }

}
