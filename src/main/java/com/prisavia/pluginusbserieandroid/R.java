package com.prisavia.pluginusbserieandroid;

/**
 * Classe générée automatiquement pour faire référence aux sources
 * identifiants des ressources. Vous ne devez pas le modifier manuellement!
 * 
 */
public final class R {
	private R() {};
}
