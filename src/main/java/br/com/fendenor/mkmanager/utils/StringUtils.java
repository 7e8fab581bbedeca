package br.com.fendenor.mkmanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * True para null ou "".
	 */
	public static boolean isEmpty(String valor) {
		return valor == null || valor.length() == 0;
	}

	/**
	 * Lê o stream inteiro como UTF-8. O stream não é fechado aqui.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int lidos;
		while ((lidos = is.read(buffer)) != -1) {
			saida.write(buffer, 0, lidos);
		}
		return saida.toString("UTF-8");
	}
}
