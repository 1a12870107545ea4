package com.renvolia.framework.player;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Stream of an Icecast/Shoutcast response to a request with "Icy-MetaData: 1": after every period
 * bytes of audio comes a metadata block, one length byte (times 16) then that much text such as
 * "StreamTitle='Artist - Title';" padded with NULs. Only the audio is read through; the StreamTitle of
 * each block goes to the callback.
 */
public class IcyInputStream extends FilterInputStream {

	private final int period;
	private final IcyMetadataCallback callback;
	private final String charset;

	/** Audio bytes left before the next metadata block. */
	private int remaining;

	/**
	 * @param charset the metadata's charset; null reads UTF-8, or ISO-8859-1 where that fails
	 */
	public IcyInputStream(final InputStream in, final int period, final IcyMetadataCallback callback, final String charset) {
		super(in);
		this.period = period;
		this.callback = callback;
		this.charset = charset;
		// The stream starts with audio, and the first block follows the first period bytes.
		remaining = period;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masked to 0..255 so that a 0xFF byte is not taken for the -1 end marker.
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		if (remaining == 0) {
			// A block is read only when audio is next asked for at a boundary.
			if (!readMetadata()) {
				return -1;
			}
			remaining = period;
		}
		// Capped at remaining so that no read crosses into a block: with 8000 of 8192 left, at
		// most 8000 bytes are read.
		int read = in.read(buffer, offset, Math.min(length, remaining));
		if (read > 0) {
			remaining -= read;
		}
		return read;
	}

	/** Reads one metadata block; false at the end of the stream. */
	private boolean readMetadata() throws IOException {
		// A length byte of 0 is an empty block, so there is no title and audio resumes.
		int length = in.read();
		if (length == -1) {
			return false;
		}
		// At most 255 * 16 = 4080 bytes.
		byte[] block = new byte[length * 16];
		// Loops because one read may return fewer bytes than were asked for.
		for (int done = 0; done < block.length;) {
			int read = in.read(block, done, block.length - done);
			if (read == -1) {
				return false;
			}
			done += read;
		}
		int end = 0;
		// The text ends at the first NUL of the padding.
		while (end < block.length && block[end] != 0) {
			end++;
		}
		String text = decode(block, end);
		int start = text.indexOf("StreamTitle='");
		if (start != -1 && callback != null) {
			// 13 is the length of "StreamTitle='".
			start += 13;
			int stop = text.indexOf("';", start);
			if (stop == -1) {
				// no "';" after the title: it ends at its closing quote, or with the text
				stop = text.lastIndexOf('\'') >= start ? text.lastIndexOf('\'') : text.length();
			}
			// "StreamTitle='';" passes an empty title on.
			callback.playerMetadata(text.substring(start, stop));
		}
		return true;
	}

	private String decode(final byte[] bytes, final int length) throws IOException {
		if (charset != null) {
			return new String(bytes, 0, length, charset);
		}
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes, 0, length)).toString();
		} catch (CharacterCodingException e) {
			// ISO-8859-1 maps every byte, so this fallback cannot fail on content.
			return new String(bytes, 0, length, "ISO-8859-1");
		}
	}
}
