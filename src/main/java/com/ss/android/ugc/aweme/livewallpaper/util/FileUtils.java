/*
 * File helpers around storing the wallpaper video. copyDescriptorToFile first makes the target
 * file and its parent folders exist through ensureFile, then copies the bytes with a channel
 * transfer in transferToFile. getWallpaperVideoPath names the fixed destination inside the app's
 * files directory. The remaining methods check, delete or close files and print errors instead of
 * throwing.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
  public static boolean fileExists(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return false;
    } else {
      return new File(filePath).exists();
    }
  }

  public static void closeQuietly(@Nullable ParcelFileDescriptor fileDescriptor) {
    if (fileDescriptor != null) {
      try {
        fileDescriptor.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static boolean copyDescriptorToFile(@Nullable FileDescriptor input,
                                             @Nullable String filePath) {
    // A null descriptor or empty path is rejected at once. The File from ensureFile is not
    // checked, and FileOutputStream creates or truncates the target on its own.
    if (input == null || TextUtils.isEmpty(filePath)) return false;
    ensureFile(filePath, true);
    return transferToFile(input, filePath);
  }

  /**
   * With isFile true, this creates the parent directories and then an empty file; with false, it
   * creates the path itself as a directory tree. An existing path is returned as is, whatever kind
   * it is. Errors are only printed, so the returned File may not exist.
   */
  public static File ensureFile(@Nullable String filePath, boolean isFile) {

    if (TextUtils.isEmpty(filePath)) {
      return null;
    }
    File file = new File(filePath);
    if (!file.exists()) {
      if (!isFile) {
        // 创建目录
        file.mkdirs();
      } else {
        try {
          // 创建文件夹
          File dir = file.getParentFile();
          if (!dir.exists()) {
            dir.mkdirs();
          }
          file.createNewFile();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return file;
  }

  public static boolean transferToFile(@NonNull FileDescriptor input, @NonNull String outputPath) {
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    FileChannel inputChannel = null;
    FileChannel outputChannel = null;
    try {
      inputStream = new FileInputStream(input);
      outputStream = new FileOutputStream(outputPath);
      inputChannel = inputStream.getChannel();
      outputChannel = outputStream.getChannel();
      // Copies from position 0 up to the input size read at this moment. true is returned as soon
      // as this one transferTo call finishes without throwing.
      inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Runs whether or not the copy succeeded; errors while closing are printed and never change
      // the returned value.
      try {
        if (inputStream != null) {
          inputStream.close();
        }

        if (inputChannel != null) {
          inputChannel.close();
        }

        if (outputStream != null) {
          outputStream.close();
        }

        if (outputChannel != null) {
          outputChannel.close();
        }
      } catch (Exception exp) {
        exp.printStackTrace();
      }
    }
    // Reached only after an exception was caught during the copy.
    return false;
  }

  @NonNull
  public static String getWallpaperVideoPath(@Nullable Context context) {
    // With no context or files directory the result is "", never null; otherwise it is
    // "<filesDir>/current_wall_paper.mp4".
    String path = "";
    if (context != null && context.getFilesDir() != null) {
      path = context.getFilesDir().getAbsolutePath() +
          File.separator +
          "current_wall_paper.mp4";
    }
    return path;
  }

  public static boolean deleteFile(@NonNull String filePath) {
    if (TextUtils.isEmpty(filePath)) return false;
    File file = new File(filePath);
    // Returns false both when the file is missing and when deletion fails.
    return file.exists() && file.delete();
  }
}
