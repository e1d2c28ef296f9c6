/*
 * Unzips an already downloaded dictionary archive, passed as a parcelled
 * DictionaryDownloadManager.Dictionary extra, into the shared temp folder. For the main dictionary
 * it then moves that dictionary's folder into the dictionaries directory. It performs no download,
 * MD5 check or preference update.
 */
package com.quadeno.inputmethod.labankey;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class DictionaryExtractingService extends IntentService {

    public static final String EXTRA_DICTIONARY = "extra_dictionary";

    public DictionaryExtractingService() {
        super(DictionaryExtractingService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        DictionaryDownloadManager.Dictionary dictionary =
                (DictionaryDownloadManager.Dictionary) extras.getParcelable(EXTRA_DICTIONARY);
        if (dictionary != null) {
            String pathZipFile = dictionary.getPathDownloaded(getApplicationContext());
            String pathTempUnZipFolder = DictionaryDownloadManager.getPathTempUnZip(getApplicationContext());
            String pathSaveDictionary = DictionaryDownloadManager.getDictionaryPath(getApplicationContext());
            if (TextUtils.isEmpty(pathSaveDictionary) || TextUtils.isEmpty(pathTempUnZipFolder) || TextUtils.isEmpty(pathZipFile)){
                return;
            }
            try {
                File tempUnZipFolder = new File(pathTempUnZipFolder);
                // Clearing temp first keeps files from an earlier archive out of the move.
                if (tempUnZipFolder.exists()){
                    UnzipUtil.deleteFileOrFolder(tempUnZipFolder);
                }
                UnzipUtil.unzip(pathZipFile, pathTempUnZipFolder);
                // Other types are unzipped but not moved.
                if (dictionary.type == DictionaryDownloadManager.Dictionary.TYPE_DICTIONARY) {
                    File dicData = new File(pathTempUnZipFolder, DictionaryDownloadManager.MAIN_DICT_FOLDER);
                    File dicFinal = new File(pathSaveDictionary, DictionaryDownloadManager.MAIN_DICT_FOLDER);
                    UnzipUtil.moveToCorrectFolder(dicData, dicFinal);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The archive is deleted even when unzipping fails, so a retry needs a fresh
                // download.
                File dict = new File(pathZipFile);
                dict.delete();
            }
        }
    }
}
