/*
 * Reports the used and total space of the /data filesystem as "used|total" in whole gibibytes.
 * Integer division truncates, so a 63.9 GiB volume reads as 63 and less than 1 GiB used reads as
 * 0.
 */
package com.prisavia.utilitairesandroid

import android.os.StatFs
import java.io.File

class StockagePlugin
{
    fun getStockageAppareil(): String
    {
        val data = File("/data")
        val stat = StatFs(data.path)
        
        val tailleBloc = stat.blockSizeLong
        val nbBlocs = stat.blockCountLong
        val nbBlocsDispo = stat.availableBlocksLong
        
        val tailleTotale = (nbBlocs * tailleBloc) / (1024 * 1024 * 1024) // en Go
        val tailleUtilisee = ((nbBlocs - nbBlocsDispo) * tailleBloc) / (1024 * 1024 * 1024) // en Go
        
        return "$tailleUtilisee|$tailleTotale"
    }
}
