/*
 * Serializes client requests into byte arrays. Every build method writes the same header through
 * createWriter: a writeEmpty prefix, then the request id, its own type code, the session key,
 * reserved and the protocol version given at construction. After the header come the method's own
 * fields in a fixed order and a closing writeZero. Any Throwable is reported through
 * UiManager.showException and makes the result null, and both streams are closed in finally in
 * either case.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class RequestBuilder
{
	private DataWriter dataCodec;
	/**
	 * Written into every header by createWriter; buildGetFontsRequest instead tests the static
	 * PageClient.protocolVersion.
	 */
	private short protocolVersion;

	public RequestBuilder(short protocolVersion)
	{
		this.dataCodec = DataWriter.getInstance();
		this.protocolVersion = protocolVersion;
	}

	public final byte[] buildLoginRequest(short requestId, short reserved, long clientKey, long downloadId, String clientVersion)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			// Type 2 with session key 0, since a session key is only passed to the other builders.
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 2, 0L, reserved);

			// Field order is part of the wire format: key, download id, then the version string.
			localDataWriterWrapper.writeLong(clientKey);
			localDataWriterWrapper.writeLong(downloadId);
			localDataWriterWrapper.writeShortString(clientVersion);

			DataWriter.writeZero(localDataWriterWrapper);			
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildLoginRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildGetPagesRequest(short requestId, long sessionKey, short reserved, long appId, long pageId, long currentAppId, long currentPageId, long pendingTime, long lastUpdate, short limit,
			int freeSpace, LongPair[] pageKeys, int[] resourceIds)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			// Body: six longs, then limit, free space, a short-counted list of key pairs and a
			// short-counted list of resource ids. A null array ends in the catch and returns null.
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 1, sessionKey, reserved);

			localDataWriterWrapper.writeLong(appId);
			localDataWriterWrapper.writeLong(pageId);
			localDataWriterWrapper.writeLong(currentAppId);
			localDataWriterWrapper.writeLong(currentPageId);
			localDataWriterWrapper.writeLong(pendingTime);
			localDataWriterWrapper.writeLong(lastUpdate);

			localDataWriterWrapper.writeShort(limit);
			localDataWriterWrapper.writeInt(freeSpace);

			localDataWriterWrapper.writeShort(pageKeys.length);
			for (int i = 0; i < pageKeys.length; i++)
			{
				localDataWriterWrapper.writeLong(pageKeys[i].major);
				localDataWriterWrapper.writeLong(pageKeys[i].minor);
			}

			localDataWriterWrapper.writeShort(resourceIds.length);
			for (int i = 0; i < resourceIds.length; i++)
			{
				localDataWriterWrapper.writeInt(resourceIds[i]);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetPagesRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildDoActionsRequest(short requestId, long sessionKey, short reserved, int freeSpace, long appId, long pageId, Vector records, Stage[] pages,
			CacheEntry[] resources)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 6, sessionKey, reserved);

			localDataWriterWrapper.writeInt(freeSpace);
			localDataWriterWrapper.writeLong(appId);
			localDataWriterWrapper.writeLong(pageId);

			// Each record is sent as key, kind and flag, then a short count of children, each with
			// id, type, value and data. A null children array is sent as count 0.
			localDataWriterWrapper.writeShort(records.size());
			Record record = null;

			for (int i = 0; i < records.size(); i++)
			{
				record = (Record) records.elementAt(i);

				localDataWriterWrapper.writeLong(record.key);
				localDataWriterWrapper.writeShort(record.kind);
				localDataWriterWrapper.writeFlag(record.flagged);

				int j = record.children == null ? 0 : record.children.length;

				localDataWriterWrapper.writeShort(j);

				for (int k = 0; k < j; k++)
				{
					localDataWriterWrapper.writeShort(record.children[k].id);
					localDataWriterWrapper.writeShort(record.children[k].type);
					localDataWriterWrapper.writeLong(record.children[k].value);
					// No length is written here before the data bytes.
					localDataWriterWrapper.write(record.children[k].data);
				}
			}

			// Each stage contributes mapX and id as two longs.
			localDataWriterWrapper.writeShort(pages.length);
			for (int i = 0; i < pages.length; i++)
			{
				localDataWriterWrapper.writeLong(pages[i].mapX);
				localDataWriterWrapper.writeLong(pages[i].id);
			}

			// Only each resource's key is sent.
			localDataWriterWrapper.writeShort(resources.length);
			for (int i = 0; i < resources.length; i++)
			{
				localDataWriterWrapper.writeInt(resources[i].key);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildDoActionsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildGetFontsRequest(short requestId, boolean flag, short reserved)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 5, 0L, reserved);

			// The flag is added only when the server protocol is 21 or higher and logging is on;
			// otherwise the request is the header alone.
			if ((PageClient.protocolVersion >= 21) && (PageClient.logEnabled))
			{
				localDataWriterWrapper.writeFlag(flag);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetFontsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildClientUpdateRequest(short requestId, long sessionKey, short reserved, String clientVersion, byte[] payload)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 8, sessionKey, reserved);

			// Version as a short string, then the payload preceded by an int length.
			localDataWriterWrapper.writeShortString(clientVersion);
			localDataWriterWrapper.writeIntSizedBytes(payload);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildClientUpdateRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 4. count sets the pair count, not the array lengths.
	 */
	public final byte[] buildGetProfileRequest(short requestId, long sessionKey, short reserved, short count, short[] tags, byte[][] sections)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 4, sessionKey, reserved);

			localDataWriterWrapper.writeShort(count);
			// Both arrays need at least count entries, or the index error makes the method
			// return null.
			for (int i = 0; i < count; i++)
			{
				localDataWriterWrapper.writeShort(tags[i]);
				localDataWriterWrapper.writeShortBytes(sections[i]);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetProfileRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildSendLogRequest(short requestId, long sessionKey, short reserved, byte[] logData)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 7, sessionKey, reserved);

			// Unlike the other builders, this one ends with two writeZero calls.
			localDataWriterWrapper.writeIntSizedBytes(logData);

			DataWriter.writeZero(localDataWriterWrapper);
			DataWriter.writeZero(localDataWriterWrapper);

			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildSendLogRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildGetAppPropsRequest(short requestId, long sessionKey, short reserved, long appId)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 10, sessionKey, reserved);

			localDataWriterWrapper.writeLong(appId);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetAppPropsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	public final byte[] buildUploadResourceRequest(short requestId, long sessionKey, short reserved, long appId, byte mode, int resourceId, byte[] data)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, requestId, (short) 11, sessionKey, reserved);

			// Field order: app id, one mode byte, resource id, then data preceded by an int
			// length.
			localDataWriterWrapper.writeLong(appId);
			localDataWriterWrapper.writeByte(mode);
			localDataWriterWrapper.writeInt(resourceId);
			localDataWriterWrapper.writeIntSizedBytes(data);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildUploadResourceRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Returns the writer positioned just after the header; any failure here reaches the caller's
	 * catch, so the request becomes null.
	 */
	private PrefixedDataWriter createWriter(ByteArrayOutputStream out, short requestId, short requestType, long sessionKey, short reserved) throws IOException
	{
		PrefixedDataWriter localDataWriterWrapper;
		DataWriter.writeEmpty(localDataWriterWrapper = new PrefixedDataWriter(out));
		DataWriter.writeRect(localDataWriterWrapper, requestId, requestType, sessionKey, reserved, this.protocolVersion);
		return localDataWriterWrapper;
	}

	/**
	 * A failing close is printed and swallowed, so the second closeQuietly in each finally still
	 * runs.
	 */
	private static void closeQuietly(OutputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
		}
	}

}
