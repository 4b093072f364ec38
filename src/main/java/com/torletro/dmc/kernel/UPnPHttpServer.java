/*
 * Runs a small HTTP listener that receives UPnP event NOTIFY messages and forwards their contents
 * to the JavaScript side through IHufJS. startHttpServer binds a server socket on a free port of
 * the first host address, reports that address and port through one JS call, and starts a
 * HufHttpServer thread that accepts connections. Each accepted socket gets its own socketHandler
 * thread, which reads the request, extracts the SID header and the property-set XML, and flattens
 * the event values into a JSON object. When callbacks are enabled, the handler queues a second JS
 * call with the SID and JSON. The parser, callback flag and reply bytes are shared by all these
 * threads, and stopHttpServer closes the socket to end the accept loop.
 */
package com.torletro.dmc.kernel;

import com.torletro.dmc.json.JSONObject;
import com.torletro.dmc.spark.utilities.HostInterface;
import com.torletro.dmc.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UPnPHttpServer extends TimerTask {
    private static final String TAG = "UPnPHttpServer";
    ServerSocket httpServerSocket = null;
    /**
     * Holds only the most recently accepted connection; each socketHandler gets its own copy at
     * construction, so later accepts do not disturb earlier handlers.
     */
    Socket clientSocket = null;
    /**
     * One parser instance is shared by every handler thread.
     */
    private UPnPHttpRequest m_HttpRequest = null;
    /**
     * Read by handler threads; when false, notifications are still answered with 200 but nothing
     * is forwarded to JS.
     */
    boolean isNeedCallback = false;
    private HufHttpServer m_HufHttpServer = null;
    private Thread mHufHttpServerThread = null;

    IHufJS m_HufJS;
    /**
     * Fixed reply sent to every NOTIFY: an HTTP/1.0 200 with an empty body.
     */
    byte[] byteHeader;

    public UPnPHttpServer(IHufJS hufJS) {
        this.m_HufJS = hufJS;
        this.m_HttpRequest = new UPnPHttpRequest(m_HufJS);
        try {
            // Every Java platform must support US-ASCII, so the catch is not expected to run.
            byteHeader = "HTTP/1.0 200 OK\r\nContent-length: 0\r\n\r\n".getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void enableCallback(boolean isNeed) {
        isNeedCallback = isNeed;
    }

    /**
     * Returns false without starting anything when no host address exists or the socket cannot be
     * bound; the accept thread is created only if none is already recorded.
     */
    public boolean startHttpServer() {
        try {
            if (HostInterface.getNHostAddresses() == 0) {
                Logger.debug(TAG, "[startHttpServer] No available network interface!");
                return false;
            }
            String strAddress = HostInterface.getHostAddress(0);

            InetAddress bindAddr = InetAddress.getByName(strAddress);

            // Port 0 lets the OS choose any free port, and backlog 0 means the default queue
            // length; the chosen port is read back below so it can be reported.
            httpServerSocket = new ServerSocket(0, 0, bindAddr);
            InetAddress httpServerAddr = httpServerSocket.getInetAddress();

            int portNum = httpServerSocket.getLocalPort();
            String[] params_array = {
                    httpServerAddr.getHostAddress(), Integer.toString(portNum)
            };
            m_HufJS.InsertJSFunction("hufUPnPDMC.pal._httpServerCallback", params_array);
        } catch (IOException e) {
            Logger.debug(TAG, "[startHttpServer] exception: " + e.getMessage());
            return false;
        }
        m_HufHttpServer = new HufHttpServer();

        if (this.mHufHttpServerThread == null) {
            this.mHufHttpServerThread = new Thread(m_HufHttpServer);
            this.mHufHttpServerThread.setName("HufHttpServer Thread");
            // The flag must be cleared before start, or the loop in run would exit at once.
            m_HufHttpServer.isStop = false;
            this.mHufHttpServerThread.start();
        }
        return true;
    }

    /**
     * Order matters: isStop is set before the socket is closed, so the IOException that accept
     * throws on close is treated as a shutdown rather than logged and retried.
     */
    public void stopHttpServer() throws IOException {

        if (m_HufHttpServer != null) {
            m_HufHttpServer.isStop = true;
        }

        if (httpServerSocket != null) {
            httpServerSocket.close();
            httpServerSocket = null;
        }

        if (this.mHufHttpServerThread != null) {
            this.mHufHttpServerThread.interrupt();
            this.mHufHttpServerThread = null;
        }

    }

    /**
     * Lets a Timer schedule startup; the boolean result of startHttpServer is dropped.
     */
    @Override
    public void run() {
        startHttpServer();
    }

    class HufHttpServer implements Runnable {
        /**
         * Starts true, so the loop runs only after startHttpServer clears it.
         */
        public boolean isStop = true;

        public HufHttpServer() {
        }

        public void run() {
            // Each accept blocks; any IOException that is not a shutdown is printed and the loop
            // continues.
            while (!isStop) {
                try {
                    // httpServerSocket was created in startHttpServer.
                    clientSocket = httpServerSocket.accept();
                } catch (IOException e) {
                    if (isStop) {
                        Logger.debug(TAG, "[HufHttpServer] Http Server Stopped.");
                        return;
                    }
                    e.printStackTrace();
                    continue;
                }

                // The handler takes the socket as an argument instead of reading the shared field,
                // which the next accept overwrites.
                Thread socketThread = new Thread(new socketHandler(clientSocket, m_HttpRequest));
                socketThread.setName("socketThread");
                socketThread.start();
            }
        }
    }

    class socketHandler implements Runnable {

        private Socket clientSocket;
        private UPnPHttpRequest m_httpRequest;

        public socketHandler(Socket socket, UPnPHttpRequest httpRequest) {
            this.clientSocket = socket;
            this.m_httpRequest = httpRequest;
        }

        /**
         * Only requests whose first six characters match "notify", ignoring case, are parsed and
         * answered; anything else is read once and closed without a reply.
         */
        public void run() {

            String Sid;
            int body_start, body_end;

            try {
                // Sleeps 100 ms, then polls every 100 ms until the reader reports buffered data.
                Thread.sleep(100);

                // Init the reader and writers.
                InputStream input = clientSocket.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                OutputStream output = new BufferedOutputStream(clientSocket.getOutputStream());
                char[] inBuffer;
                // A single read takes at most 8092 characters; for NOTIFY, further reads are
                // appended until the closing propertyset tag arrives or the stream ends.
                inBuffer = new char[8092];

                // Wait for receiving data.
                while (!in.ready()) {
                    Thread.sleep(100);
                }
                int nRead = 0;

                // Read request from client socket.
                nRead = in.read(inBuffer); // read data

                String request = new String(inBuffer, 0, nRead);

                // Compare the first 6 characters to see if it's NOTIFY.
                if (request.regionMatches(true, 0, "notify", 0, 6)) {

                    // Keep reading data until "</e:propertyset>" received.
                    while (request.indexOf("</e:propertyset>") == -1) {
                        // Each extra read follows a 500 ms pause; end of stream stops the loop
                        // with whatever has arrived.
                        Thread.sleep(500);
                        nRead = in.read(inBuffer);
                        if (nRead != -1) {
                            request = request.concat(new String(inBuffer, 0, nRead));
                        } else {
                            break;
                        }
                    }

                    // Split the request into lines.
                    String[] lines = request.split("\\r?\\n");

                    // Stays empty if no header matches, which later blocks the JS callback.
                    Sid = new String();
                    JSONObject jsonObj = null;
                    boolean isDOMParsed = false;

                    for (String line : lines) {
                        if (line.toLowerCase(Locale.US).indexOf("sid:") != -1) {
                            // Uses the first line containing "sid:" anywhere, ignoring case, and
                            // drops its first five characters: "SID: uuid:abc" becomes "uuid:abc".
                            Sid = line.substring(5);
                            break;
                        }
                    }

                    // The body starts after the first blank line; body_end adds 16, the length of
                    // "</e:propertyset>", so the closing tag is kept, or falls back to the end of
                    // the request when the tag never arrived.
                    body_start = request.indexOf("\r\n\r\n") + 4;
                    body_end = request.indexOf("</e:propertyset>");
                    body_end = (body_end == -1) ? request.length() : body_end + 16;
                    String tmpXML = request.substring(body_start, body_end);

                    StringBuilder xmlSB = new StringBuilder(tmpXML);
                    xmlSB = m_httpRequest.xmlFormalize(xmlSB);
                    xmlSB = m_httpRequest.xmlUnEscape(xmlSB);

                    // m_HttpRequest is the same instance the handler holds as m_httpRequest, since
                    // that field was passed in at construction.
                    Document domDoc = m_HttpRequest.xmlStringToDoc(xmlSB.toString());
                    NodeList event_nodelist = null;
                    if (domDoc != null) {
                        isDOMParsed = true;
                        // isDOMParsed records only that parsing returned a document; documents
                        // with InstanceID elements take the first branch below.
                        event_nodelist = m_HttpRequest.getNodeListByTag(domDoc, "InstanceID");
                    }
                    if (event_nodelist != null) {

                        int event_nodelistLen = event_nodelist.getLength();

                        // One map serves all InstanceID elements, so with several instances the
                        // later one's ID and same-named values overwrite earlier ones.
                        java.util.HashMap dataMap = new java.util.HashMap();
                        for (int k = 0; k < event_nodelistLen; k++) {

                            // Parsing <InstanceID val=0> to get String "ID"='0'
                            dataMap.put("ID", event_nodelist.item(k).getAttributes().getNamedItem("val").getNodeValue());

                            NodeList resultNodeList = event_nodelist.item(k).getChildNodes();
                            Node resultNode;
                            String nodeName;
                            int resultNodeListLen = resultNodeList.getLength();
                            for (int n = 0; n < resultNodeListLen; n++) {

                                resultNode = resultNodeList.item(n);
                                nodeName = resultNode.getNodeName();
                                // Only child elements carrying a val attribute are copied:
                                // <TransportState val="PLAYING"/> becomes TransportState ->
                                // PLAYING, and text nodes, which have no attributes, are skipped.
                                if ((nodeName.length() > 0) && (null != resultNode.getAttributes())
                                        && (null != resultNode.getAttributes().getNamedItem("val"))) {
                                    dataMap.put(nodeName, resultNode.getAttributes().getNamedItem("val")
                                            .getNodeValue());

                                }

                            }
                        }
                        jsonObj = new JSONObject(dataMap);
                    } else {
                        java.util.HashMap dataMap = new java.util.HashMap();
                        // For each e:property, takes its first child's name and text:
                        // <e:property><Volume>20</Volume></e:property> gives Volume -> 20, and an
                        // empty element maps to "".
                        NodeList event_nodelist1 = m_HttpRequest.getNodeListByTag(domDoc, "e:property");
                        if (event_nodelist1 != null) {
                            int event_nodelistLen = event_nodelist1.getLength();

                            for (int k = 0; k < event_nodelistLen; k++) {
                                NodeList resultNodeList = event_nodelist1.item(k).getChildNodes();
                                if (resultNodeList.getLength() > 0) {
                                    Node resultNode = resultNodeList.item(0);
                                    String nodeName = resultNode.getNodeName();
                                    String nodeValue;
                                    if (resultNode.getChildNodes().getLength() > 0) {
                                        nodeValue = resultNode.getFirstChild().getNodeValue();
                                    } else {
                                        nodeValue = "";
                                    }
                                    dataMap.put(nodeName, nodeValue);
                                }
                            }
                            jsonObj = new JSONObject(dataMap);
                        }
                    }

                    // All four conditions must hold; otherwise the event is still acknowledged
                    // below but not forwarded.
                    if (isNeedCallback && Sid.length() > 0 && isDOMParsed == true && jsonObj != null) {
                        final String params[] = new String[2];
                        params[0] = "" + Sid;
                        params[1] = "" + jsonObj.toString();
                        m_HufJS.AddJSFunction("hufUPnPDMC.pal._subscriptionNotifyCallback", params);
                    }

                    // Send response to client side. "HTTP/1.0 200 OK\r\n
                    // Content-length: 0\r\n\r\n"
                    output.write(byteHeader);
                    // The 200 reply is sent only after the JS call has been queued, and only for
                    // NOTIFY requests.
                    output.flush();
                }

                // Close resources.
                in.close();
                input.close();
                output.close();
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closes the socket again so it is released even when reading or parsing
                    // throws; closing an already closed socket has no effect.
                    clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
