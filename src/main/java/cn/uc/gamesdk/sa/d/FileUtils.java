package cn.uc.gamesdk.sa.d;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean writeBytes(String path, byte[] bytes) {
		return write(path, new ByteArrayInputStream(bytes));
	}

	public static boolean copyFile(String src, String dest) {
		try {
			return write(dest, new FileInputStream(src));
		} catch (Exception e) {
			Checks.onException(e);
			return false;
		}
	}

	/**
	 * Writes the stream into the file, replacing it, and closes the stream.
	 */
	private static boolean write(String path, InputStream in) {
		OutputStream out = null;
		try {
			ensureDir(new File(path).getParent());
			out = new FileOutputStream(path, false);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (Exception e) {
			Checks.onException(e);
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDir(String path) {
		clearDir(path);
		new File(path).delete();
	}

	/**
	 * Deletes everything in the folder and keeps the folder.
	 */
	public static void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}
		}
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean ensureDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * True when the app's data folder has at least this many MiB free.
	 */
	public static boolean hasEnoughMemory(int mib) {
		File dataDir = Globals.appContext.getFilesDir().getParentFile();
		return dataDir.getUsableSpace() >= mib * 1024L * 1024L;
	}
}
