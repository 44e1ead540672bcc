/*
 * Stand-in for the flashdeck.example stack server, which can't be had here. It answers
 * GET /servlet/dataStream?studyStackId=N with stack N, read from the file N.tsv in this folder:
 * its lines hold the name, the description, the flap names, then one card a line (flap names and a
 * card's flap texts separated by tabs). The reply is DataOutputStream.writeUTF items: name,
 * description, number of cards and number of flaps (both as decimal text), the flap names, then
 * each card's flap texts. An unknown or malformed id gets 404.
 * Run it from the project folder: java stubs/FlashDeckServer.java <port>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FlashDeckServer {

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/servlet/dataStream", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String id = query != null && query.matches("studyStackId=\\d+") ? query.substring(13) : null;
      File file = new File("stubs", id + ".tsv");
      if (id == null || !file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      String[] flaps = lines.get(2).split("\t");
      List<String> cards = lines.subList(3, lines.size());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(lines.get(0));
      out.writeUTF(lines.get(1));
      out.writeUTF(Integer.toString(cards.size()));
      out.writeUTF(Integer.toString(flaps.length));
      for (String flap : flaps) {
        out.writeUTF(flap);
      }
      for (String card : cards) {
        for (String text : card.split("\t", -1)) {
          out.writeUTF(text);
        }
      }
      exchange.sendResponseHeaders(200, bytes.size());
      exchange.getResponseBody().write(bytes.toByteArray());
      exchange.close();
    });
    server.start();
    System.out.println("FlashDeckServer on port " + args[0]);
  }
}
