/*
 * Computes digests over APK contents and plain files: SHA-256 and MD5 of whole files, SHA-256 of
 * each META-INF entry ending in .SF, one combined SHA-256 across those, the SHA1-Digest-Manifest
 * values they carry, and a hash binding the package's signer certificates to its
 * AndroidManifest.xml entry. Each path-taking entry point opens the archive and delegates to its
 * ZipFile overload, which finds the .SF entries through getMatchingEntries and hashes them with
 * getStreamHash. Every method is static and creates its own MessageDigest per call, so callers
 * share no digest state.
 */
package com.lanretro.util;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ApkHasher {
    static final String LOG_TAG = "smrs";
    private static final String SF_EXTENSION = ".SF";
    private static final String META_INF_DIR = "META-INF/";
    private static final char ZIP_PATH_SEPERATOR = '/';

    private static final String DIGEST_MANIFEST_KEY = "SHA1-Digest-Manifest: ";

    /**
     * Holds a length and an MD5 value; the constructor converts the 32-character hex string
     * through md5ToBytes, so a malformed string fails at construction with
     * IllegalArgumentException.
     */
    private static class EicarDefinition{
        private long length;
        private byte[] md5;

        public EicarDefinition(long length, String md5){
            this.length = length;
            this.md5 = md5ToBytes(md5);
        }

        public long getLength(){
            return length;
        }

        public byte[] getMd5(){
            return md5;
        }
    }

    /**
     * Streams the file through SHA-256 in 1 KB chunks and returns the 32-byte digest, or null if
     * the algorithm is unavailable or reading fails; once opened, the stream is closed in finally
     * on every path.
     */
    public static byte[] getFileSha2(File file){
        FileInputStream fis = null;
        byte[] digest = null;

        try{
            MessageDigest sha2 = MessageDigest.getInstance("SHA-256");

            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int numRead = fis.read(buffer);
            while(numRead > 0){
                sha2.update(buffer, 0, numRead);
                numRead = fis.read(buffer);
            }

            digest = sha2.digest();
        }catch(NoSuchAlgorithmException e){
            CommonUtil.logi("Failed to get sha2 of file", e);
        }catch(IOException e){
            CommonUtil.logi("IOException while computing sha2 of file: " + file.getAbsolutePath(), e);
        }finally{
            if(fis != null){
                try{
                    fis.close();
                }catch(IOException e){
                    CommonUtil.logi("IOException while closing file stream", e);
                }
            }
        }

        return digest;
    }

    /**
     * ZipException is caught before IOException because it is a subclass; only one raised while
     * opening or closing the archive lands here, since the overload wraps entry read errors in
     * RuntimeException. A missing file becomes a RuntimeException, while a file that is not a
     * valid zip yields an empty list.
     */
    public static List<byte[]> getSfSha2s(String apkFilePath) throws RuntimeException{
        try(ZipFile zipFile = new ZipFile(apkFilePath)){
            return getSfSha2s(zipFile);
        }catch(FileNotFoundException e){
            throw new RuntimeException("APK not found: " + apkFilePath, e);
        }catch(ZipException e){
            // invalid zip file, probably corrupt. treat it as having no signature files
            return Collections.emptyList();
        }catch(IOException e){
            throw new RuntimeException("IO Error opening APK: " + apkFilePath, e);
        }
    }

    /**
     * Returns one 32-byte SHA-256 per .SF entry, in the order the archive enumerates them; an
     * archive with no .SF entries yields an empty list.
     */
    public static List<byte[]> getSfSha2s(ZipFile zipFile) throws RuntimeException{
        List<ZipEntry> sfZipEntries = getMatchingEntries(zipFile, META_INF_DIR, SF_EXTENSION);

        MessageDigest sha2 = null;
        try{
            sha2 = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }

        List<byte[]> sfFileHashes = new ArrayList<byte[]>(sfZipEntries.size());
        for(ZipEntry zipEntry : sfZipEntries){
            try{
                // The single digest instance is reused for every entry because getStreamHash
                // finishes with digest(), which resets it before the next entry.
                byte[] curDigest = getStreamHash(zipFile.getInputStream(zipEntry), sha2);
                sfFileHashes.add(curDigest);
            }catch(IOException e){
                throw new RuntimeException("IO error reading zip entry: " + zipEntry.getName(), e);
            }
        }

        return sfFileHashes;
    }

    private static final String APK_MANIFEST_PATH = "AndroidManifest.xml";
    /**
     * Produces SHA-256 over the signer certificates' character forms followed by the bytes of the
     * AndroidManifest.xml entry in the archive at publicSrcDir, all fed into one digest. Returns
     * null when the package reports no signatures, when UTF-8 encoding fails, or when the archive
     * can't be read.
     */
    public static byte[] getLockedAppHash(PackageInfo pinfo, String publicSrcDir){
        byte[] hash = null;
        MessageDigest sha2 = null;
        try{
            sha2 = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }
        Signature[] signatures = pinfo.signatures;
        if(signatures != null && signatures.length != 0){
            String[] cerStr = new String[signatures.length];
            int i;
            for (i = 0; i < signatures.length;i++) {
                cerStr[i] = signatures[i].toCharsString();
            }
            // Sorting makes the hash independent of the order in which the package reports its
            // signatures; signers reported as B then A hash the same as A then B.
            Arrays.sort(cerStr);
            try {
                for (i = 0; i < cerStr.length; i++) {
                    // Nothing is finalised here; these updates stay in sha2 so the manifest bytes
                    // hashed below are appended after them.
                    sha2.update(cerStr[i].getBytes("UTF-8"));
                }
            } catch(UnsupportedEncodingException e){
                return hash;
            }
        }else{
            return hash;
        }

        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(publicSrcDir);
            ZipEntry zipEntry = zipFile.getEntry(APK_MANIFEST_PATH);
            InputStream is = zipFile.getInputStream(zipEntry);
            // getStreamHash continues the same digest, so the result covers the certificate
            // strings and the manifest together, not the manifest alone.
            hash = getStreamHash(is, sha2);
        }catch(IOException e){
            CommonUtil.logd("get warning:",e);
        }finally {
            try {
                if(zipFile != null)
                    zipFile.close();
            }catch (IOException e){

            }
        }
        return hash;
    }

    /**
     * Null is returned both for an archive with no .SF entries and for a file that is not a valid
     * zip, so the result alone cannot tell these apart.
     */
    public static byte[] getSingularSha2(String apkFilePath) throws RuntimeException{
        byte[] singularSha2 = null;
        try(ZipFile zipFile = new ZipFile(apkFilePath)){
            singularSha2 = getSingularSha2(zipFile);
        }catch(FileNotFoundException e){
            throw new RuntimeException("APK not found: " + apkFilePath, e);
        }catch(ZipException e){
            // invalid zip file, probably corrupt. treat it as having no signature files
        }catch(IOException e){
            throw new RuntimeException("IO Error opening APK: " + apkFilePath, e);
        }

        return singularSha2;
    }

    /**
     * Reduces all .SF hashes to one value independent of entry order: none gives null, one is
     * returned as is, several are de-duplicated and sorted with ByteArrayComparator.
     */
    public static byte[] getSingularSha2(ZipFile zipFile) throws RuntimeException{
        byte[] singularSha2 = null;
        List<byte[]> sfFileHashes = getSfSha2s(zipFile);

        MessageDigest sha2 = null;
        try{
            sha2 = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            throw new RuntimeException("Failed to create SHA-256 message digest", e);
        }

        if(!sfFileHashes.isEmpty()){
            if(sfFileHashes.size() == 1){
                singularSha2 = sfFileHashes.get(0);
            }
            else{
                // The TreeSet drops arrays with equal contents because the comparator returns 0
                // for them; three .SF hashes where two match leave two entries.
                TreeSet<byte[]> sortedHashes = new TreeSet<byte[]>(new ByteArrayComparator());
                sortedHashes.addAll(sfFileHashes);

                // If every .SF hash was identical the set holds one array, which is returned
                // directly rather than rehashed.
                if(sortedHashes.size() == 1){
                    singularSha2 = sortedHashes.first();
                }
                else{
                    sha2.reset();
                    // The distinct hashes are concatenated in ascending signed-byte order and
                    // hashed; for two 32-byte hashes this is SHA-256 of 64 bytes.
                    for(byte[] curHash : sortedHashes){
                        sha2.update(curHash);
                    }
                    singularSha2 = sha2.digest();
                }
            }
        }

        return singularSha2;
    }

    public static List<String> getSha1ManifestDigests(String apkFilePath) throws RuntimeException{
        try(ZipFile zipFile = new ZipFile(apkFilePath)){
            return getSha1ManifestDigests(zipFile);
        }catch(FileNotFoundException e){
            throw new RuntimeException("APK not found: " + apkFilePath, e);
        }catch(ZipException e){
            // invalid zip file, probably corrupt. treat it as having no signature files
            return Collections.emptyList();
        }catch(IOException e){
            throw new RuntimeException("IO Error opening APK: " + apkFilePath, e);
        }
    }

    /**
     * Entries lacking a SHA1-Digest-Manifest line add nothing, so the list may be shorter than the
     * number of .SF files.
     */
    public static List<String> getSha1ManifestDigests(ZipFile zipFile) throws RuntimeException{
        List<ZipEntry> sfZipEntries = getMatchingEntries(zipFile, META_INF_DIR, SF_EXTENSION);

        List<String> manifestDigests = new ArrayList<String>(sfZipEntries.size());
        for(ZipEntry zipEntry : sfZipEntries){
            try{
                String curDigest = getManifestDigest(zipFile.getInputStream(zipEntry));
                if(curDigest != null){
                    manifestDigests.add(curDigest);
                }
            }catch(IOException e){
                throw new RuntimeException("IO error reading zip entry: " + zipEntry.getName(), e);
            }
        }

        return manifestDigests;
    }

    /**
     * Names are upper-cased before matching, so META-INF/cert.sf matches and containingDir and
     * extension must be passed upper-case. The prefix test also accepts entries in subdirectories
     * of META-INF; directory entries are skipped.
     */
    private static List<ZipEntry> getMatchingEntries(ZipFile zipFile, String containingDir, String extension){
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        ArrayList<ZipEntry> matchingEntries = new ArrayList<ZipEntry>();

        while(zipEntries.hasMoreElements()){
            ZipEntry curEntry = zipEntries.nextElement();

            if(!curEntry.isDirectory()){
                String entryName = curEntry.getName();
                entryName = entryName.toUpperCase();
                if(entryName.startsWith(containingDir) && entryName.endsWith(extension)){
                    matchingEntries.add(curEntry);
                }
            }
        }

        return matchingEntries;
    }

    /**
     * Adds the stream to whatever the digest already holds and finishes it; digest() also resets
     * the instance, which lets callers reuse it. The stream is left open.
     */
    private static byte[] getStreamHash(InputStream inputStream, MessageDigest messageDigest) throws IOException{
        byte[] data = new byte[1024];
        int count = inputStream.read(data);

        while(count > 0){
            messageDigest.update(data, 0, count);
            count = inputStream.read(data);
        }

        return messageDigest.digest();
    }

    /**
     * Returns the trimmed text after the first occurrence of the key, found anywhere within a
     * line, or null if no line contains it; bytes are decoded with the platform default charset.
     */
    private static String getManifestDigest(InputStream stream) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();

        while(line != null){
            int index = line.indexOf(DIGEST_MANIFEST_KEY);

            if(index >= 0){
                String digest = line.substring(index + DIGEST_MANIFEST_KEY.length());
                return digest.trim();
            }

            line = reader.readLine();
        }

        return null;
    }

    /**
     * Orders arrays lexicographically by signed byte value, so 0x80 (-128) sorts before 0x7F; when
     * one array is a prefix of the other the shorter sorts first, e.g. {1} before {1,0}. Equal
     * contents compare as 0.
     */
    private static class ByteArrayComparator implements Comparator<byte[]>{
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            for(int index = 0 ; index < lhs.length && index < rhs.length ; index++){
                byte leftByte = lhs[index];
                byte rightByte = rhs[index];

                if(leftByte < rightByte){
                    return -1;
                }
                else if(leftByte > rightByte){
                    return 1;
                }
            }

            if(lhs.length < rhs.length){
                return -1;
            }
            else if(lhs.length > rhs.length){
                return 1;
            }

            return 0;
        }
    }

    /**
     * Returns the 16-byte MD5 of the file, or null on failure.
     */
    public static byte[] getFileMd5(File file){
        FileInputStream fis = null;
        byte[] digest = null;

        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int numRead = fis.read(buffer);
            while(numRead > 0){
                md5.update(buffer, 0, numRead);
                numRead = fis.read(buffer);
            }

            digest = md5.digest();
        }catch(NoSuchAlgorithmException e){
            CommonUtil.logi("Failed to get MD5 message digest", e);
        }catch(IOException e){
            CommonUtil.logi("IOException while computing MD5 of file: " + file.getAbsolutePath(), e);
        }finally{
            if(fis != null){
                try{
                    fis.close();
                }catch(IOException e){
                    CommonUtil.logi("IOException while closing file stream", e);
                }
            }
        }

        return digest;
    }
    
    /**
     * Byte length of an MD5 digest; its hex form is twice this, 32 characters.
     */
    private static int MD5_LENGTH = 16;

    /**
     * Converts each pair of hex digits into one byte: "0a" gives 10, and "ff" parses as 255, which
     * byteValue narrows to -1 (0xFF). A string not exactly 32 characters long, or holding non-hex
     * characters, raises IllegalArgumentException.
     */
    private static byte[] md5ToBytes(String md5InHex){
        int inputLength = md5InHex.length();
        if(inputLength != MD5_LENGTH * 2){
            throw new IllegalArgumentException("Invalid md5 string, expected length of " + (MD5_LENGTH * 2) + ": " + md5InHex);
        }

        try{
            byte[] retVal = new byte[md5InHex.length() / 2];
            for(int index = 0 ; index < inputLength ; index += 2){
                retVal[index/2] = Short.valueOf(md5InHex.substring(index, index + 2), 16).byteValue();
            }

            return retVal;
        }catch(NumberFormatException e){
            throw new IllegalArgumentException("Invalid hex string, contains invalid character(s): " + md5InHex, e);
        }
    }
}
