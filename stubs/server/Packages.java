// Stand-in for the app's content server: builds the download packages it serves. A volume's zip
// holds vol<id>/ with every file Common.checkPackageCompleteness asks for, a sub-package's zip holds
// vol<id>_genre<supple>/ with that supplement's voices; each zip is split into the number of parts
// DownloadAsyncTask fetches. The file lists come from the app's own entity classes; the sounds are
// placeholders made here.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Volumes;

public class Packages {

	// Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) placed after the tag.
	private static final int MP3_FRAME_LENGTH = 417;
	private static final int MP3_FRAME_COUNT = 8;

	/**
	 * Builds every package the app can ask for and returns its parts by name
	 * ("vol<id>_<c>", "vol<id>_genre<supple>_<c>").
	 */
	public static Map<String, byte[]> buildAllParts() throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (Volumes.Volume volume : Volumes.Volume.values()) {
			int count = volumePartCount(volume);
			if (count > 0) {
				String folder = String.format("vol%d", volume.getId());
				addParts(parts, folder, zipFolder(folder, volumeFiles(volume)), count);
			}
			for (Supplements.Supplement supplement : Volumes.getShopItems(volume.getId())) {
				if (supplement.isSubpackage() && supplement.getZipSplitCount() > 0) {
					String folder = String.format("vol%d_genre%d", volume.getId(), supplement.getId());
					addParts(parts, folder, zipFolder(folder, subpackageFiles(supplement)), supplement.getZipSplitCount());
				}
			}
		}
		return parts;
	}

	/**
	 * The number of parts DownloadAsyncTask fetches for a volume (0: the volume is bundled).
	 */
	static int volumePartCount(Volumes.Volume volume) {
		switch (volume) {
		case Volume2:
		case Volume3:
		case Volume4:
			return 8;
		case Volume5:
		case Volume6:
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * A volume's files: each base (non-sub-package) voice of its characters as .dat, each
	 * character's select and title call sounds, and the volume's sound check.
	 */
	static Map<String, byte[]> volumeFiles(Volumes.Volume volume) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		for (Characters.Character character : volume.getCharacters()) {
			for (Supplements.Supplement supplement : character.getSupplements()) {
				if (!supplement.isSubpackage()) {
					addVoices(files, Voices.getVoices(supplement.getId(), character.getId()));
				}
			}
			String selectName = String.format("character_select_%d.mp3", character.getId());
			String titleName = String.format("title_call_%d.mp3", character.getId());
			files.put(selectName, placeholderSound(selectName));
			files.put(titleName, placeholderSound(titleName));
		}
		String checkName = String.format("check-vol%d.mp3", volume.getId());
		files.put(checkName, placeholderSound(checkName));
		return files;
	}

	/**
	 * A sub-package's files: the supplement's voices for each of its characters, as .dat.
	 */
	static Map<String, byte[]> subpackageFiles(Supplements.Supplement supplement) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		for (int charaId : supplement.getCharaIds()) {
			addVoices(files, Voices.getVoices(supplement.getId(), charaId));
		}
		return files;
	}

	/**
	 * Each voice becomes "<chara>_<no>.dat", a zip holding "<chara>_<no>.mp3".
	 */
	private static void addVoices(Map<String, byte[]> files, List<Voices.Voice> voices) throws IOException {
		for (Voices.Voice voice : voices) {
			String name = voice.voiceFileName();
			Map<String, byte[]> inner = new LinkedHashMap<String, byte[]>();
			inner.put(name + ".mp3", placeholderSound(name + ".mp3"));
			files.put(name + ".dat", zip(inner));
		}
	}

	private static Map<String, byte[]> prefixed(String folder, Map<String, byte[]> files) {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put(folder + "/", null);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			entries.put(folder + "/" + file.getKey(), file.getValue());
		}
		return entries;
	}

	private static byte[] zipFolder(String folder, Map<String, byte[]> files) throws IOException {
		return zip(prefixed(folder, files));
	}

	/**
	 * Zips the entries in order; a null content makes a directory entry.
	 */
	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			if (entry.getValue() != null) {
				zip.write(entry.getValue());
			}
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Splits the zip into count consecutive, non-empty parts "<base>_0" … "<base>_<count-1>".
	 */
	private static void addParts(Map<String, byte[]> parts, String base, byte[] zip, int count) {
		for (int c = 0; c < count; c++) {
			int from = (int) ((long) zip.length * c / count);
			int to = (int) ((long) zip.length * (c + 1) / count);
			parts.put(base + "_" + c, Arrays.copyOfRange(zip, from, to));
		}
	}

	/**
	 * A short silent MP3 whose ID3 title is the file name, so each file can be told apart.
	 */
	static byte[] placeholderSound(String title) {
		byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
		int frameSize = 1 + text.length;
		int tagSize = 10 + frameSize;
		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		// ID3v2.3 header; the tag size is written as a syncsafe integer
		sound.write(new byte[] { 'I', 'D', '3', 3, 0, 0,
				(byte) ((tagSize >> 21) & 0x7f), (byte) ((tagSize >> 14) & 0x7f),
				(byte) ((tagSize >> 7) & 0x7f), (byte) (tagSize & 0x7f) }, 0, 10);
		sound.write(new byte[] { 'T', 'I', 'T', '2',
				(byte) (frameSize >> 24), (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize,
				0, 0, 0 }, 0, 11);
		sound.write(text, 0, text.length);
		for (int i = 0; i < MP3_FRAME_COUNT; i++) {
			byte[] frame = new byte[MP3_FRAME_LENGTH];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0xC4;
			sound.write(frame, 0, frame.length);
		}
		return sound.toByteArray();
	}
}
