package com.prisavia.pluginusbserieandroid

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import com.prisavia.pluginusbserieandroid.interfaces.DataCallback

private const val ACTION_USB_PERMISSION = "android.permission.USB_PERMISSION"

class UsbSerieAndroid(private val context: Context, private val callback: DataCallback) {
    private lateinit var usbManager: UsbManager
    private var usbDeviceSelect: UsbDevice? = null
    private var tabUsbDevices: Array<UsbDevice?>? = null

    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null
    private var outpoint: UsbEndpoint? = null
    private var lecture: ReadThread? = null

    private lateinit var deviceList: Map<String, UsbDevice>

    fun getListeUsb(): Array<String?>? {
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        deviceList = usbManager.deviceList
        val usb = arrayOfNulls<String>(deviceList.size)
        tabUsbDevices = arrayOfNulls(deviceList.size)

        // The arrays are resized before this return, so an empty scan also clears any earlier
        // device table.
        if (deviceList.isEmpty()) return null

        var i = 0
        for (nom in deviceList.keys) {
            val device = deviceList[nom]
            // Slot i holds both the name and the device, so the index the caller picks in this
            // list is the one getInterfaceName expects.
            usb[i] = device?.productName ?: "Nom non disponible"
            tabUsbDevices!![i] = device
            i++
        }

        return usb
    }

    fun getInterfaceName(device: Int): IntArray {
        usbDeviceSelect = tabUsbDevices?.get(device)
        requestPerm(usbDeviceSelect)

        // The permission request is asynchronous, so the first call for a new device usually
        // returns -1 and must be repeated once the user grants access.
        if (!usbManager.hasPermission(usbDeviceSelect)) {
            return intArrayOf(-1)
        }

        // Only interfaces with exactly two endpoints are offered; connexion then looks for one IN
        // and one OUT endpoint on the chosen index.
        return tabEndPoint
    }

    fun connexion(numInter: Int): String {
        // A connection still open is closed first, with its read thread.
        deconnexion()
        connection = usbManager.openDevice(usbDeviceSelect)
        if (connection == null) {return "Erreur connexion : La connexion est null ! \n"}

        val usbInterface = usbDeviceSelect?.getInterface(numInter)

        // Réclamer l'interface USB, c'est une étape très importante !
        if (!connection!!.claimInterface(usbInterface, true)) {
            connection!!.close()
            return "Erreur connexion : Échec de la réclamation de l'interface USB ! \n"
        }

        // Every failure after openDevice closes the connection but leaves the field set, so
        // deconnexion still acts on it.
        endpoint = getEndPoint(usbInterface, UsbConstants.USB_DIR_IN)
        if (endpoint == null) {
            connection!!.close()
            return "Erreur connexion : EndPoint est null ! \n"
        }

        outpoint = getEndPoint(usbInterface, UsbConstants.USB_DIR_OUT)
        if (outpoint == null) {
            connection!!.close()
            return "Erreur connexion : OutPoint est null ! \n"
        }

        // The read thread starts only after both endpoints are found, so it never runs against a
        // half-set connection.
        initLecture()
        return "-> Connexion au périphérique réussi ! (" + numInter + ")\n"
    }

    private fun initLecture() {
        lecture = ReadThread(connection, endpoint, callback, context)
        lecture?.start()
    }

    @Throws(InterruptedException::class)
    private fun stopLecture() {
        lecture?.stopReading()
        lecture?.interrupt()
        // join blocks the caller until the read loop exits, at most about one transfer timeout
        // plus the 20 ms pause.
        lecture?.join()
    }

    fun ecrireDonnees(donnees: ByteArray): Int {
        try {
            // Envoyer les données via l'endpoint de sortie
            val bytesTransferred = connection?.let {
                // 1000 ms timeout; a negative count means the transfer failed or timed out, and -1
                // is also returned without a connection.
                it.bulkTransfer(outpoint, donnees, donnees.size, 1000)
            } ?: -1 // Si connection est null

            if (bytesTransferred < 0) {
                Log.e("ECRITURE", "Erreur lors de l'écriture des données. Bytes écrits: $bytesTransferred")
            } else {
                Log.d("ECRITURE", "Données écrites avec succès. Bytes écrits: $bytesTransferred")
            }

            return bytesTransferred
        } catch (e: Exception) {
            Log.e("ECRITURE", "Exception lors de l'écriture des données: $e")
            return -1
        }
    }


    @Throws(InterruptedException::class)
    fun deconnexion(): String {
        if (connection != null) {
            // The thread is stopped before the connection is closed, so no bulkTransfer is still
            // running on it; this waits out a pending read, at most its 1000 ms timeout.
            stopLecture()
            connection!!.close()
            connection = null
            return "-> Déconnexion du périphérique USB ! \n"
        }
        return "Vous n'êtes connecté à aucun périphérique ! \n"
    }

    private fun requestPerm(device: UsbDevice?) {
        val mPermissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_IMMUTABLE
        )
        usbManager.requestPermission(device, mPermissionIntent)
    }

    private fun getEndPoint(usbInterface: UsbInterface?, direction: Int): UsbEndpoint? {
        // Pour chaque endpoint de l'usbInterface que nous passons
        // normalement qu'un seul, nous regardons s'il correspond à notre direction
        // (IN pour une entrée ou OUT pour une sortie),
        // si oui, alors on le renvoie, on sait ainsi si un périphérique peut être en lecture ou écriture
        if (usbInterface != null) {
            for (i in 0..<usbInterface.endpointCount) {
                // The first endpoint with a matching direction wins; other endpoints in the same
                // direction are ignored.
                val ep = usbInterface.getEndpoint(i)
                if (ep.direction == direction) {
                    return ep
                }
            }
        }
        return null
    }

    // indices des interfaces ayant exactement deux endpoints
    private val tabEndPoint: IntArray
        get() {
            val listeInterface: MutableList<Int> = ArrayList()
            var usbInterface: UsbInterface?
            for (i in 0..<usbDeviceSelect!!.interfaceCount) {
                usbInterface = usbDeviceSelect?.getInterface(i)
                if (usbInterface != null && usbInterface.endpointCount == 2) listeInterface.add(i)
            }

            val resultat = IntArray(listeInterface.size)
            for (i in listeInterface.indices) resultat[i] = listeInterface[i]

            return resultat
        }

    // Création d'un thread pour lire continuellement
    private class ReadThread(
        private val connection: UsbDeviceConnection?,
        private val endpoint: UsbEndpoint?,
        private val callback: DataCallback,  // Référence au Callback
        private val context: Context      // Contexte pour vérifier si c'est une activité
    ) : Thread() {
        /**
         * Not volatile, so the interrupt in stopLecture is what reliably ends the loop.
         */
        var readFlag = true

        override fun run() {
            try {
                while (!this.isInterrupted && readFlag) {
                    // Vérification de null avant de lire les données
                    if (connection != null && endpoint != null) {
                        val tabBuf = ByteArray(1024)
                        // Each read waits up to 1000 ms; zero or negative lengths are skipped
                        // without ending the loop.
                        val longueur = connection.bulkTransfer(endpoint, tabBuf, tabBuf.size, 1000)

                        if (longueur > 0) {
                            // A multibyte UTF-8 character split across two reads decodes into
                            // replacement characters.
                            val buffer: String = String(tabBuf, 0, longueur, Charsets.UTF_8)

                            // Vérifie que le contexte est bien une activité
                            if (context is Activity) {
                                context.runOnUiThread {
                                    callback.onDataReceived(buffer)
                                }
                            }
                        }

                        // The 20 ms pause limits polling; an interrupt during it ends the thread
                        // through the InterruptedException catch.
                        sleep(20)
                    } else {
                        // Si la connexion ou l'endpoint est nul, on arrête la lecture
                        break
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace() // l'exception indique que le thread a été interrompu
            } catch (e: Throwable) {
                e.printStackTrace() // Gérer d'autres erreurs potentielles
            }
        }


        fun stopReading() {
            readFlag = false
        }
    }
}
