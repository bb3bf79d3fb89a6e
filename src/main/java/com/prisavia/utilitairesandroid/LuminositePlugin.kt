/*
 * Reads and changes the system screen brightness and its automatic/manual mode by feeding settings
 * commands to a root shell started with su. Each method opens its own su process, writes one
 * command followed by exit, and the getters return whatever text the shell prints.
 */
package com.prisavia.utilitairesandroid

import java.io.DataOutputStream
import java.io.IOException

class LuminositePlugin
{
    fun setValeurLuminosite(valeur: Int)
    {
        // Accepts 10 to 255 inclusive. For example, 9 or 256 throws before any shell is started,
        // while 10 passes.
        if (valeur > 255 || valeur < 10) { 
            throw IllegalArgumentException("La valeur de luminosité doit être entre 10 et 255.") 
        }
        
        // Shell failures are printed and swallowed, so the caller gets no sign that the brightness
        // was not applied.
        try
        {
            val process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            
            // Modifier la valeur de luminosité
            os.writeBytes("settings put system screen_brightness $valeur\n")
            os.flush()
            
            os.writeBytes("exit\n")
            os.flush()
            // Blocks until the shell has run the exit line and terminated.
            process.waitFor()
        }
        catch (e: Exception) 
        { 
            e.printStackTrace() 
        }
    }
    
    @Throws(IOException::class)
    fun getValeurLuminosite(): String
    {
        // Exécuter la commande pour obtenir la luminosité actuelle
        val process = Runtime.getRuntime().exec("su")
        val os = DataOutputStream(process.outputStream)
        os.writeBytes("settings get system screen_brightness\n")
        os.flush()
        os.writeBytes("exit\n")
        os.flush()
        
        // Lire la sortie de la commande
        val reader = process.inputStream.bufferedReader()
        // readText reads until the shell closes its output after exit. The returned text keeps any
        // trailing newline the command prints.
        return reader.use {it.readText() }
    }
    
    @Throws(IOException::class)
    fun setModeLuminosite(valeur: Int)
    {
        // Exécuter la commande pour modifier le mode de luminosité
        val process = Runtime.getRuntime().exec("su")
        val os = DataOutputStream(process.outputStream)
        
        // Only 1 and 0 write a command. Any other value still starts the shell but sends only
        // exit, so nothing changes.
        if(valeur == 1) // automatique
        { 
            os.writeBytes("settings put system screen_brightness_mode 1\n\n") 
        }
        else if(valeur == 0) // manuel
        {
            os.writeBytes("settings put system screen_brightness_mode 0\n")
        }
        
        os.flush()
        os.writeBytes("exit\n")
        os.flush()
    }
    
    @Throws(IOException::class)
    fun getModeLuminosite(): String
    {
        // Exécuter la commande pour obtenir le mode de luminosité actuel
        val process = Runtime.getRuntime().exec("su")
        val os = DataOutputStream(process.outputStream)
        os.writeBytes("settings get system screen_brightness_mode\n")
        os.flush()
        os.writeBytes("exit\n")
        os.flush()
        
        // Lire la sortie de la commande
        val reader = process.inputStream.bufferedReader()
        return reader.use {it.readText() }
    }
}
