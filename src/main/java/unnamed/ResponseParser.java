/*
 * Reads a stream that can hold several framed responses, each a metrics header, a status and then
 * a body whose layout depends on the header's `colorValue`, and passes each one to the matching
 * `PageClient` handler. On success the body fields are parsed and passed on; on failure the
 * handler gets zeros and nulls, usually without reading the body. `maybeFlush` runs before each
 * handler and hides the client screen on failure paths or when the counting stream has reached its
 * limit. The `ActionHandler` singleton parses the nested structures and carries `pendingStages`
 * between the page read and the page handler. An empty stream is reported as an `IOException`
 * built from the session's content type and length.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/*
 * This class is used to parse a series of responses that were stored
 * in the HTTP stream.
 */
public final class ResponseParser {

    /**
     * Receives every handler call and the protocol check, and holds the flags that switch optional
     * fields on.
     */
    private PageClient myPageClient;
    /**
     * Shared `ActionHandler` singleton; its `pendingStages` field is set and cleared around each
     * pages response.
     */
    private ActionHandler ctx;
    /**
     * Used only to build the error message when no response header is found.
     */
    private HttpSession session;

    /**
     *  Creates a new instance of class ResponseParser
     */
    public ResponseParser(PageClient pageClient, HttpSession session) {
        this.myPageClient = pageClient;
        this.session = session;
        this.ctx = ActionHandler.getInstance();
    }

    /*
     * Reads the responses from the stream and hands each one to the
     * matching PageClient method.
     * @param cis the response stream.
     * @return whether the last response read was successful.
     * @throws IOException if no response header is found.
     */
    public final boolean readResponses(CountingInputStream cis) throws IOException
    {
        // Holds the outcome of the last response processed only, since each pass overwrites it.
        boolean success = false;
        // Separates an empty stream, which throws, from a stream whose responses all failed, which
        // returns false.
        boolean bHeaderFound = false;
        SizedDataReader reader = new SizedDataReader(cis);
        boolean keepReading = true;
        // Each pass reads one response: metrics, then status, then a body chosen by colorValue.
        // The loop ends when no more data is available, when a response sets keepReading to false,
        // or when checkProtocol rejects a header. A rejected header ends the loop before its
        // status is read.
        for (; keepReading && ActionHandler.hasNext(reader);) {
            // Set before `checkProtocol`, so a rejected first header still counts as found and
            // does not raise the `IOException`.
            bHeaderFound = true;
            Metrics head = ActionHandler.readMetrics(reader);
            if (!myPageClient.checkProtocol(head)) break;
            ResponseStatus status = ActionHandler.readStatus(reader);

            // Codes 1004 and 1007 are treated like success, so a response carrying them is parsed
            // in full and the loop continues.
            success = keepReading = status.isSuccess()
            || status.code == 1004
            || status.code == 1007;
            if (!keepReading) {
                System.out.println("Server's response code error = " + status.code);
            }

            // A `colorValue` that matches no case, e.g. 3 or 9, reads nothing past the status and
            // calls no handler before the next pass.
            switch (head.colorValue)
            {
                case 0:
                {
                    // Runs regardless of `success`, so the failure handler gets every response of
                    // this type.
                    maybeFlush(cis);
                    myPageClient.handleRequestFailure(head, status);
                    break;
                }

                case 1:
                {
                    long appId, pageId;
                    Style style;
                    Stage[] pages;
                    CacheEntry[] resources;
                    if (success)
                    {
                        appId = reader.readLong();
                        pageId = reader.readLong();
                        style = new Style();
                        ActionHandler.readStyleInto(reader, style);
                        // A fresh `Vector` is set only when `pageSavingFlag` equals `head.sizeX`,
                        // otherwise null; it is passed to the handler and then nulled so later
                        // responses never see it.
                        ctx.pendingStages = (myPageClient.pageSavingFlag == head.sizeX)? new Vector() : null;
                        pages = this.ctx.readStages(reader);
                        resources = this.ctx.readCacheEntries(reader);
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handlePagesResponse(head, appId, pageId, style, pages, resources, this.ctx.pendingStages, status);
                        this.ctx.pendingStages = null;
                    } else {
                        // Passing null always hides the screen, whatever the stream position,
                        // because the body is left unread.
                        maybeFlush(null);
                        myPageClient.handlePagesResponse(head, 0, 0, null, null, null, null, status);
                    }
                    break;
                }

                case 2:
                {
                    long clientKey, appId, pageId;
                    String serverName; boolean canUpgrade, profileMissing;
                    if (success)
                    {
                        clientKey = reader.readLong();
                        appId = reader.readLong();
                        pageId = reader.readLong();
                        // `serverName` and `canUpgrade` are read only to advance past them; the
                        // handler does not receive them.
                        serverName = reader.readShortString();
                        canUpgrade = reader.readFlag();
                        profileMissing = reader.readFlag();
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleLoginResponse(head, clientKey, appId, pageId, profileMissing, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleLoginResponse(head, 0, 0, 0, false, status);
                    }
                    break;
                }

                case 4:
                {
                    AdSection ads;
                    if (success)
                    {
                        ads = ctx.readAdSection(reader);
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleProfileResponse(head, ads, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleProfileResponse(head, (AdSection)null, status);
                    }
                    break;
                }

                case 5:
                {
                    byte[] fontData = null;
                    CharRange[] ranges = null;

                    float posX = 0, posY = 0, accel = 0;
                    if (success) {
                        // These three floats are present only when both conditions hold; if the
                        // server disagrees, every later field of this body is read from the wrong
                        // offset.
                        if (PageClient.protocolVersion >= 21
                                && PageClient.logEnabled) {
                            posX = reader.readFloat();
                            posY = reader.readFloat();
                            accel = reader.readFloat();
                        }

                        if (myPageClient.pageSavingEnabled2) {
                            CountingInputStream cis2 = (CountingInputStream)reader.stream;
                            // The bytes consumed by readFonts are captured, and what
                            // stopCapture returns becomes fontData.
                            cis2.startCapture(); {
                                ranges = ctx.readFonts(reader);
                            }
                            // Without page saving, `fontData` stays null and only the parsed
                            // ranges reach the handler.
                            fontData = cis2.stopCapture(true);
                        } else
                            ranges = ctx.readFonts(reader);

                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleFontsResponse(head, ranges, fontData, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleFontsResponse(head, null, null, status);
                    }
                    break;
                }

                case 6:
                {
                    boolean serverPlayback = false;
                    // The flag and `size` are read before the success check, so they are consumed
                    // and passed on even when the response failed.
                    if (PageClient.protocolVersion >= 16) {
                        serverPlayback = reader.readFlag();
                    }

                    long size = reader.readLong();

                    if (success)
                    {
                        Chunk[] chunks = ctx.readChunks(reader);
                        TimedSample[] samples = ctx.readTimedSamples(reader);
                        CacheEntry[] resources = ctx.readCacheEntries(reader);
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleActionsResponse(head, size, samples, chunks,
                                resources, serverPlayback, status);
                    } else {
                        // A failed server-playback response still has its trailer skipped, and the
                        // loop is forced to continue while `success` stays false. For example, a
                        // failed status followed by a successful response returns true.
                        if (serverPlayback) {
                            ActionHandler.skipTrailer(reader);
                            maybeFlush(cis);
                            keepReading = true;
                        } else {
                            maybeFlush(null);
                        }
                        myPageClient.handleActionsResponse(head, size, null, null, null, serverPlayback, status);
                    }
                    break;
                }

                case 8:
                {
                    boolean newVersionAvailable;
                    String newVersion, downloadUrl;
                    boolean mandatory;

                    if (success)
                    {
                        newVersionAvailable = reader.readFlag();
                        newVersion = reader.readShortString();
                        downloadUrl = reader.readShortString();
                        mandatory = reader.readFlag();
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleClientUpdateResponse(head, newVersionAvailable, newVersion,
                                downloadUrl, mandatory, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleClientUpdateResponse(head, false, null, null, false, status);
                    }
                    break;
                }

                case 7:
                {
                    // The trailer is skipped only on success, but the flush is given the stream
                    // either way, so the screen is hidden here only at the stream's limit.
                    if (success) {
                        ActionHandler.skipTrailer(reader);
                    }
                    maybeFlush(cis);
                    myPageClient.handleSendLogResponse(head, status);
                    break;
                }

                case 10:
                {
                    ThemeProperties tp;
                    // `cacheKey` comes before the status-dependent part and is read even on
                    // failure.
                    long cacheKey = reader.readLong();

                    if (success)
                    {
                        tp = new ThemeProperties(cacheKey);
                        ActionHandler.readThemeProperties(reader, tp);
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleAppPropsResponse(head, tp, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleAppPropsResponse(head, (ThemeProperties)null, status);
                    }
                    break;
                }

                case 11:
                {
                    int resourceId;
                    long uniqueId;
                    String url;

                    if (success) {
                        // `uniqueId` is consumed but not forwarded to the handler.
                        uniqueId = reader.readLong();
                        resourceId = reader.readInt();
                        url = reader.readShortString();
                        ActionHandler.skipTrailer(reader);
                        maybeFlush(cis);
                        myPageClient.handleUploadResponse(head, resourceId, url, status);
                    } else {
                        maybeFlush(null);
                        myPageClient.handleUploadResponse(head, 0, null, status);
                    }
                    break;
                }
            }
        }

        // True only when `hasNext` was false on the very first check.
        if (!bHeaderFound) {
            String contentLength = this.session.getResponseLength();
            String contentType = this.session.getContentType();
            throw new IOException("Unable to find response prefix!" +
                                  "\nContent-Type is: " + contentType +
                                  "\nContent-Len is: " + contentLength);
        }

        return success;
    }

    /**
     * Hides the screen when called with null on failure paths, or when the counting stream has
     * delivered all the bytes it allows.
     */
    private void maybeFlush(CountingInputStream cis) {
        if (cis == null || cis.atLimit()) {
            myPageClient.hideScreen();
        }
    }

}

/* vim:set ts=4 sw=4: */
