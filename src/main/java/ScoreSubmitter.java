/*
 * Submits a player's score to a web service over HTTP POST. Static setters store the game,
 * sub-game and client ids and the password, and buildRequest checks them and builds the
 * form-encoded body and target URL into static fields. send starts a worker thread whose run
 * method posts that body, reads the whole reply and turns it into a status code. All state is
 * static and shared by every instance, so buildRequest must succeed before send, and results are
 * left in status, responseCode and done rather than returned.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter
  implements Runnable
{
  /**
   * Cleared by send and set once the worker's attempt ends, whether it succeeded or failed.
   */
  boolean done;
  /**
   * Before sending: 3 no client id, 4 empty password, 1 no game id, 0 request built; after
   * sending: the server's three-digit code, 2 empty reply, -1 non-200 HTTP code, -2 unparseable
   * prefix, -3 error reading the response code, -4 connection or I/O failure.
   */
  public static int status;
  /**
   * -99 marks an id as unset; buildRequest rejects unset game and client ids, and only sends a
   * sub-game id that is zero or more.
   */
  private static int gameId = -99;
  private static int subGameId = -99;
  private static int clientId = -99;
  private static String password = "";
  private static String baseUrl = "http://scores.example/";
  private static String response;
  private static Thread worker = null;
  private static String requestUrl;
  public static String requestBody;
  /**
   * Set when a worker starts and cleared after its one attempt, which ends the loop in run.
   */
  private static boolean pending;
  public static int responseCode;

  public ScoreSubmitter()
  {
    worker = null;
  }

  public static void setGameId(int id)
  {
    gameId = id;
  }

  public static void setSubGameId(int id) {
    subGameId = id;
  }

  public static void setClientId(int id) {
    clientId = id;
  }

  public static void setPassword(String value) {
    password = value;
  }

  public final void send()
  {
    this.done = false;
    // Clearing worker makes startWorker always create a new thread; an older thread leaves its
    // loop once it sees it is no longer worker.
    worker = null;
    startWorker();
  }

  private void startWorker() {
    if (worker == null) {
      worker = new Thread(this);
      pending = true;
      worker.start();
    }
  }

  /**
   * Checks run in the order client id, password, game id, so the first missing value decides
   * status and the previous request fields are kept; e.g. ids 5 and 7, password "pw", no sub-game,
   * player "Al B", score 120, check "x" give
   * "gid=5&cid=7&cpw=pw&pid=Al%20B&score=120&scp=x&rxv=11".
   */
  public static void buildRequest(String playerName, int score, String scoreCheck)
  {
    if (clientId == -99)
    {
      status = 3;
      return;
    }
    if (password == "")
    {
      status = 4;
      return;
    }
    if (gameId == -99)
    {
      status = 1;
      return;
    }

    status = 0;

    String str = "gid=" + gameId;
    str = str + "&cid=" + clientId;
    str = str + "&cpw=" + formEncode(password);

    if (subGameId >= 0) {
      str = str + "&sgd=" + subGameId;
    }
    str = str + "&pid=" + formEncode(playerName);
    str = str + "&score=" + Integer.toString(score);

    str = str + "&scp=" + formEncode(scoreCheck);
    str = str + "&rxv=" + "11";

    requestUrl = baseUrl + "rxscadd.php";
    requestBody = str;
  }

  /**
   * Percent-encodes the UTF-8 bytes, keeping letters, digits and - _ . * as they are; every other
   * byte becomes %XX in upper-case hex, so a space gives %20 and é gives %C3%A9.
   */
  private static String formEncode(String value)
  {
    if (value == null) {
      return "null";
    }
    byte[] bytes;
    try {
      bytes = value.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      bytes = value.getBytes();
    }
    String hex = "0123456789ABCDEF";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      // Masking turns the signed byte into 0..255, so both b >> 4 and b & 0xF index the 16 hex
      // digits.
      int b = bytes[i] & 0xFF;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
          || b == '-' || b == '_' || b == '.' || b == '*') {
        sb.append((char)b);
      } else {
        sb.append('%');
        sb.append(hex.charAt(b >> 4));
        sb.append(hex.charAt(b & 0xF));
      }
    }
    return sb.toString();
  }

  public final void run()
  {
    HttpConnection connection = null;

    DataInputStream requestInputStream = null;
    DataOutputStream requestOutputStream = null;

    StringBuffer sb = new StringBuffer();

    // Reset so that values from an earlier request do not remain after this one.
    response = "";
    responseCode = 0;

    Thread currentThread = Thread.currentThread();
    while (worker == currentThread)
    {
      if (!pending) break;
      // The body is ASCII after formEncode, so the default charset does not change it.
      byte[] postData = requestBody.getBytes();
      try
      {
        connection = (HttpConnection)Connector.open(requestUrl);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        requestOutputStream = connection.openDataOutputStream();
        requestOutputStream.write(postData);
        requestOutputStream.close();
        // With a MIDP HttpConnection the request is sent once the response is requested, here when
        // the input stream is opened.
        requestInputStream = new DataInputStream(connection.openInputStream());

        int ch;
        while ((ch = requestInputStream.read()) != -1)
        {
          // Each byte becomes one char, so the reply is read as single-byte text.
          sb.append((char)ch);
        }
        response = sb.toString();
        try
        {
          // An empty body gives status 2 without checking the HTTP code.
          if (response.length() == 0)
          {
            status = 2;
          } else {
            responseCode = connection.getResponseCode();
            connection.getResponseMessage();
            if (responseCode == 200)
            {
              // the reply starts with a three-digit status code
              try
              {
                // A reply such as "100 OK" gives status 100; a reply shorter than three characters
                // or starting with non-digits throws and gives -2.
                status = Integer.parseInt(response.substring(0, 3));
                response.substring(4, response.length());
              }
              catch (Throwable e)
              {
                status = -2;
              }
            } else {
              status = -1;
            }
          }
        } catch (Exception e) {
          status = -3;
        }

        // Clearing pending ends the loop after this single attempt.
        pending = false;
        this.done = true;
      }
      catch (Exception e)
      {
        status = -4;
        pending = false;
        this.done = true;
      }
      finally
      {
        // Close errors are ignored, and nulling each reference keeps a later pass from closing it
        // again.
        try
        {
          if (connection != null)
            connection.close();
          connection = null;
        }
        catch (IOException ioE) {
        }
        try {
          if (requestInputStream != null)
            requestInputStream.close();
          requestInputStream = null;
        }
        catch (IOException ioE) {
        }
        try {
          if (requestOutputStream != null)
            requestOutputStream.close();
          requestOutputStream = null;
        }
        catch (IOException ioE)
        {
        }
      }
    }
  }
}
