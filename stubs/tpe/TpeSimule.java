/*
 * Stand-in payment terminal (TPE; the terminal is a device): a TCP server on loopback that speaks
 * the two framings as Concert2TpeClient and Concert3TpeClient do, checks what it receives and
 * answers each request from its content. The first byte tells the framing apart.
 *
 * Concert v2: ENQ, answered ACK; the frame STX body ETX LRC (LRC = XOR of body and ETX), answered
 * ACK, or NAK when the LRC is wrong; then EOT from the till (protocol 2) or, when none comes within
 * half a second, the terminal's own ENQ, which the till acknowledges; then the answer frame:
 * till number (2), status (0 accepted, 7 refused: an amount that is not 8 digits above zero),
 * amount (8), then the mode and currency of the request.
 *
 * Concert 3: two bytes big-endian, the frame's length with themselves, then TLV text (tag of two
 * characters, length of three digits, value). The answer, framed the same way, repeats the
 * request's TLVs and adds AE: 10 accepted, 01 refused (amount CB not digits above zero).
 *
 * Start: java -cp target/classes tpe.TpeSimule [port]   (no port or 0: the system picks one)
 */
package tpe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class TpeSimule implements Closeable {
    private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15;
    private static final int ATTENTE_EOT_MS = 500;
    private static final int ATTENTE_MS = 10_000;

    private final ServerSocket serveur;

    public TpeSimule(int port) throws IOException {
        serveur = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accueil = new Thread(this::accepte, "TpeSimule");
        accueil.setDaemon(true);
        accueil.start();
    }

    public int port() {
        return serveur.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serveur.close();
    }

    public static void main(String[] args) throws Exception {
        TpeSimule tpe = new TpeSimule(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TPE simulé sur 127.0.0.1:" + tpe.port());
        Thread.currentThread().join();
    }

    private void accepte() {
        while (!serveur.isClosed()) {
            try {
                Socket socket = serveur.accept();
                new Thread(() -> traite(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void traite(Socket socket) {
        try (socket) {
            socket.setSoTimeout(ATTENTE_MS);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int premier = in.read();
            if (premier == ENQ) {
                concert2(socket, in, out);
            } else if (premier >= 0) {
                concert3(premier, in, out);
            }
        } catch (IOException e) {
            // the till went away
        }
    }

    private void concert2(Socket socket, InputStream in, OutputStream out) throws IOException {
        out.write(ACK);
        out.flush();
        if (in.read() != STX) {
            return;
        }
        ByteArrayOutputStream corps = new ByteArrayOutputStream();
        for (int b = in.read(); b != ETX; b = in.read()) {
            if (b < 0) {
                return;
            }
            corps.write(b);
        }
        if (in.read() != lrc(corps.toByteArray())) {
            out.write(NAK);
            out.flush();
            return;
        }
        out.write(ACK);
        out.flush();
        socket.setSoTimeout(ATTENTE_EOT_MS);
        try {
            if (in.read() != EOT) {
                return; // the till closed: it did not wait for the answer
            }
        } catch (SocketTimeoutException e) {
            socket.setSoTimeout(ATTENTE_MS);
            out.write(ENQ);
            out.flush();
            if (in.read() != ACK) {
                return;
            }
        }
        byte[] reponse = reponseConcert2(corps.toString(StandardCharsets.US_ASCII))
                .getBytes(StandardCharsets.US_ASCII);
        out.write(STX);
        out.write(reponse);
        out.write(ETX);
        out.write(lrc(reponse));
        out.flush();
    }

    /** XOR of the body and ETX. */
    private static int lrc(byte[] corps) {
        int lrc = ETX;
        for (byte b : corps) {
            lrc ^= b & 0xFF;
        }
        return lrc;
    }

    static String reponseConcert2(String demande) {
        String montant = champ(demande, 2, 10);
        boolean accepte = montant.matches("\\d{8}") && Long.parseLong(montant) > 0;
        return champ(demande, 0, 2) + (accepte ? '0' : '7') + montant
                + champ(demande, 11, 12) + champ(demande, 13, 16);
    }

    private static String champ(String texte, int debut, int fin) {
        return texte.substring(Math.min(debut, texte.length()), Math.min(fin, texte.length()));
    }

    private void concert3(int premier, InputStream in, OutputStream out) throws IOException {
        int second = in.read();
        if (second < 0) {
            return;
        }
        int longueur = (premier << 8) | second;
        if (longueur <= 2) {
            return;
        }
        byte[] tlv = in.readNBytes(longueur - 2);
        if (tlv.length != longueur - 2) {
            return;
        }
        String reponse = reponseConcert3(new String(tlv, StandardCharsets.US_ASCII));
        if (reponse == null) {
            return;
        }
        byte[] octets = reponse.getBytes(StandardCharsets.US_ASCII);
        int longueurReponse = octets.length + 2;
        out.write(longueurReponse >> 8);
        out.write(longueurReponse & 0xFF);
        out.write(octets);
        out.flush();
    }

    /** The answer's TLV text, or null when the request's TLVs do not read. */
    static String reponseConcert3(String tlv) {
        String montant = null;
        int i = 0;
        while (i < tlv.length()) {
            if (i + 5 > tlv.length() || !tlv.substring(i + 2, i + 5).matches("\\d{3}")) {
                return null;
            }
            int fin = i + 5 + Integer.parseInt(tlv.substring(i + 2, i + 5));
            if (fin > tlv.length()) {
                return null;
            }
            if (tlv.startsWith("CB", i)) {
                montant = tlv.substring(i + 5, fin);
            }
            i = fin;
        }
        boolean accepte = montant != null && montant.matches("0*[1-9]\\d*");
        return tlv + "AE002" + (accepte ? "10" : "01");
    }
}
