/*
 * Reads and changes the device's automatic date/time and time-zone settings. The two
 * automatic-mode getters read Settings.Global through the application context saved by init, so
 * init must run before they are called; the current zone comes from the JVM default TimeZone
 * instead. Every setter opens a root shell with su, writes commands to its stdin, ends with exit,
 * waits for the process and prints the exit code rather than returning it. The manual setters
 * write 0 to the matching auto flag before applying the value.
 */
package com.prisavia.dateheureplugin

import android.content.Context
import android.provider.Settings
import java.io.DataOutputStream
import java.io.IOException
import java.util.TimeZone

object DateHeurePlugin {

    /**
     * Holds the application context rather than the caller's context; it is unset until init runs,
     * and reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    // -------------------------
    // INITIALISATION
    // -------------------------

    fun init(context: Context) {

        appContext = context.applicationContext
    }

    // -------------------------
    // ETATS SYSTEME
    // -------------------------

    fun getDateHeureAutomatiqueActive(): Boolean 
    {
        // A value of 1 means enabled; any other value, or a setting that does not exist, yields
        // false.
        return try { Settings.Global.getInt(appContext.contentResolver, Settings.Global.AUTO_TIME) == 1 } 
        catch (e: Settings.SettingNotFoundException) { false }
    }

    fun getFuseauAutomatiqueActive(): Boolean 
    {
        return try { Settings.Global.getInt(appContext.contentResolver, Settings.Global.AUTO_TIME_ZONE) == 1 } 
        catch (e: Settings.SettingNotFoundException) { false }
    }

    fun getFuseauHoraireActuel(): String 
    {
        // Returns the zone ID of this process's default TimeZone, which does not depend on init.
        return TimeZone.getDefault().id
    }

    // Entoure la valeur d'apostrophes pour le shell en neutralisant celles qu'elle contient
    private fun echapperShell(valeur: String): String {
        // Example: it's becomes 'it'\''s'. The quote is closed, an escaped quote is added and a
        // new quoted part opens, so the shell receives one literal argument.
        return "'" + valeur.replace("'", "'\\''") + "'"
    }

    // -------------------------
    // DATE/HEURE
    // -------------------------
    
    fun setDateHeureManuel(jj: String, mm: String, aaaa: String,hh: String,min: String) {
        
        // Only IOException, such as failure to start su, is caught; a nonzero exit code from the
        // shell is printed but never reported to the caller.
        try {
		    val process = Runtime.getRuntime().exec("su")
		    val outputStream = DataOutputStream(process.outputStream)
            
		    outputStream.writeBytes("settings put global auto_time 0\n")
		    // The five parts are joined with no separators in month, day, hour, minute, year
		    // order, so each must already be zero-padded (two digits, four for the year) for date
		    // to parse them; the joined string is quoted as one argument.
		    outputStream.writeBytes("date ${echapperShell("$mm$jj$hh$min$aaaa")}\n")
		    outputStream.writeBytes("exit\n")
		    outputStream.flush()
		    // Closing stdin after exit lets the root shell finish, so waitFor below can return.
		    outputStream.close()
            
		    val exitCode = process.waitFor()
		    process.destroy()
		    println("setDateHeureManuel() exitCode = $exitCode")
	    } 
        catch (e: IOException) {println("Erreur setDateHeureManuel() : $e")}
    }

    fun setDateHeureAutomatique() {
        
        try {
		    val process = Runtime.getRuntime().exec("su")
		    val outputStream = DataOutputStream(process.outputStream)
            
		    // Only the AUTO_TIME flag is written; no time value is sent.
		    outputStream.writeBytes("settings put global auto_time 1\n")
		    outputStream.writeBytes("exit\n")
		    outputStream.flush()
		    outputStream.close()
            
		    val exitCode = process.waitFor()
		    process.destroy()
		    println("setDateHeureAutomatique() exitCode = $exitCode")
	    } 
        catch (e: IOException) {println("Erreur setDateHeureAutomatique() : $e")}
    }

    // -------------------------
    // FUSEAU HORAIRE
    // -------------------------

    fun setFuseauHoraireAutomatique() { 
        
        try {
		    val process = Runtime.getRuntime().exec("su")
		    val outputStream = DataOutputStream(process.outputStream)
            
		    outputStream.writeBytes("settings put global auto_time_zone 1\n")
		    outputStream.writeBytes("exit\n")
		    outputStream.flush()
		    outputStream.close()
            
		    val exitCode = process.waitFor()
		    process.destroy()
		    println("setFuseauHoraireAutomatique() exitCode = $exitCode")
	    } 
        catch (e: IOException) {println("Erreur setFuseauHoraireAutomatique() : $e")}
    }

    fun setFuseauHoraireManuel(fuseau: String) {
        
        try {
		    val process = Runtime.getRuntime().exec("su")
		    val outputStream = DataOutputStream(process.outputStream)
            
		    // Automatic zone is turned off first, then the zone ID is written to
		    // persist.sys.timezone; fuseau is quoted, so an ID such as Europe/Paris reaches
		    // setprop unchanged.
		    outputStream.writeBytes("settings put global auto_time_zone 0\n")
		    outputStream.writeBytes("setprop persist.sys.timezone ${echapperShell(fuseau)}\n")
		    outputStream.writeBytes("exit\n")
		    outputStream.flush()
		    outputStream.close()
            
		    val exitCode = process.waitFor()
		    process.destroy()
		    println("setFuseauHoraireManuel() exitCode = $exitCode")
	    } 
        catch (e: IOException) {println("Erreur setFuseauHoraireManuel() : $e")}
    }
}
