// Stand-in for the MK server, which can't be had here: a small server on the JDK's own HTTP
// server, on 127.0.0.1, that answers the two flows the app calls from what it is sent.
// Start: java stubs/servidor/mkserver/ServidorMK.java <porta> <token de acesso>
package mkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServidorMK {
	private static final String SUCESSO = "{\"status\":\"sucesso\"}";

	private final HttpServer servidor;
	private final String tokenAcesso;
	private final PrintStream saida;

	/** Porta 0 escolhe uma porta livre. O que o servidor faz é impresso em saida. */
	public ServidorMK(int porta, String tokenAcesso, PrintStream saida) throws IOException {
		this.tokenAcesso = tokenAcesso;
		this.saida = saida;
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
	}

	public int getPorta() {
		return servidor.getAddress().getPort();
	}

	public void parar() {
		servidor.stop(0);
	}

	private void atender(HttpExchange troca) throws IOException {
		Map<String, String> campos = lerCampos(troca);
		String caminho = troca.getRequestURI().getPath();
		int status = 200;
		String resposta;
		if (caminho.endsWith("/WSMobileGcmConfirma.rule")) {
			String cdEvento = campos.get("cd_evento");
			if (!tokenAcesso.equals(campos.get("token"))) {
				status = 403;
				resposta = erro("Acesso negado.");
			} else if (cdEvento == null || cdEvento.isEmpty()) {
				resposta = erro("cd_evento não informado.");
			} else {
				saida.println("Recebimento confirmado: cd_evento=" + cdEvento);
				resposta = SUCESSO;
			}
		} else if (caminho.endsWith("/ura_inicia_ligacao_ligue_me_agora.rule")) {
			String dst = campos.get("dst");
			if (dst == null || dst.isEmpty()) {
				resposta = erro("Número não informado.");
			} else {
				saida.println("Ligar para: " + dst);
				resposta = SUCESSO;
			}
		} else {
			status = 404;
			resposta = erro("Fluxo desconhecido: " + caminho);
		}
		byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		troca.sendResponseHeaders(status, corpo.length);
		try (OutputStream os = troca.getResponseBody()) {
			os.write(corpo);
		}
	}

	/** Campos do formulário, em ISO-8859-1 como o app os envia. */
	private static Map<String, String> lerCampos(HttpExchange troca) throws IOException {
		Map<String, String> campos = new HashMap<>();
		String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String par : corpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return campos;
	}

	private static String erro(String mensagem) {
		return "{\"status\":\"erro\",\"mensagem\":\"" + mensagem.replace("\"", "\\\"") + "\"}";
	}

	public static void main(String[] args) throws IOException {
		ServidorMK servidor = new ServidorMK(Integer.parseInt(args[0]), args[1], System.out);
		System.out.println("Servidor MK em http://127.0.0.1:" + servidor.getPorta() + "/mk/");
	}
}
