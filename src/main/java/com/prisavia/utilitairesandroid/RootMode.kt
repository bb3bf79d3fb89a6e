package com.prisavia.utilitairesandroid

class RootMode
{
    /**
     * @return : true si la commande root est autorisée, sinon false
     */
    fun modeRoot(): Boolean
    {
        var modeRoot = false
        try
        {
            val cmd = Runtime.getRuntime().exec("su")
            val os = cmd.outputStream.bufferedWriter()
            os.write("exit\n")
            os.flush()
            val exitCode = cmd.waitFor()
            
            if (exitCode == 0) { modeRoot = true }
        }
        catch (e: Exception) { modeRoot = false }
        
        return modeRoot
    }
    
    /**
     * @return : "0" si la commande de redémarrage a été lancée, sinon un message d'erreur
     */
    fun redemarrerTablette(): String
    {
        return try
        {
            // Commande pour redémarrer la tablette
            Runtime.getRuntime().exec("su -c reboot")
            "0"
        }
        catch (e: Exception) { "Erreur lors du redémarrage : ${e.message}" }
    }
}
