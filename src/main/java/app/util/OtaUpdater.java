/*
 * Checks and installs an OTA package stored as ota_update.zip in the OtaPackage storage folder.
 * verifyOtaMd5 hashes the file and compares the result with the "osPackageMD5" preference.
 * promptOrApplyUpdate either flags the update and broadcasts the change, or calls applyOtaUpdate
 * at once. applyOtaUpdate hands the file path to the service held by SystemAppAgent. isSystemAB
 * reads the A/B build property through reflection.
 */
package app.util;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.boot.SystemAppAgent;
import i.f.b.systemservice.ISystemMDMService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OtaUpdater
{
    /**
     * Returns true only when the file exists, a stored digest is non-empty and the computed hex
     * matches it. Every other path returns false, except a read error while hashing, which is
     * rethrown.
     */
    public static boolean verifyOtaMd5()
    {
        boolean isVerified = false;
        String updateFileName = "ota_update.zip";

        File updateFile = new File(DeviceUtil.getStoragePath("/OtaPackage/", updateFileName));

        if(updateFile.exists())
        {
            String md5 = PreferenceStore.getInstance().getString("osPackageMD5", "");

            if (!TextUtils.isEmpty(md5))
            {
                Log.v("checkMD5", "Provided digest: " + md5);

                MessageDigest digest;
                try
                {
                    digest = MessageDigest.getInstance("MD5");
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.e("calculateMD5", "Exception while getting digest", e);
                    digest = null;
                }

                // If the digest or the stream could not be created, is stays null and so does
                // calculatedDigest, which makes the result false.
                InputStream is = null;
                if (digest != null)
                {
                    try
                    {
                        is = new FileInputStream(updateFile);
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e("calculateMD5", "Exception while getting FileInputStream", e);
                    }
                }

                byte[] buffer = new byte[8192];
                int read;

                String calculatedDigest = null;
                if (is != null)
                {
                    try
                    {
                        while ((read = is.read(buffer)) > 0)
                        {
                            digest.update(buffer, 0, read);
                        }

                        byte[] md5sum = digest.digest();

                        // Signum 1 keeps the value positive so the hex has no minus sign. toString
                        // drops leading zeros, though: a digest starting 0x00 0x0a yields 29
                        // characters, and the "%32s" pad plus the space replacement restores the 3
                        // missing zeros.
                        BigInteger bigInt = new BigInteger(1, md5sum);
                        calculatedDigest = bigInt.toString(16);

                        String extraZeroes = "%32s";
                        calculatedDigest = String.format(extraZeroes, calculatedDigest);
                        calculatedDigest = calculatedDigest.replace(' ', '0');
                    }
                    catch (IOException e)
                    {
                        // The stream is still closed in the finally block before this propagates.
                        throw new RuntimeException("Unable to process file for MD5", e);
                    }
                    finally
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            Log.e("calculateMD5", "Exception on closing MD5 input stream", e);
                        }
                    }
                }

                if (calculatedDigest != null)
                {
                    Log.v("checkMD5", "Calculated digest: " + calculatedDigest);
                    // Comparing without case lets an upper-case stored digest match the lower-case
                    // hex.
                    isVerified = calculatedDigest.equalsIgnoreCase(md5);
                }
                else
                {
                    Log.e("checkMD5", "calculatedDigest null");
                }
            }
            else
            {
                Log.e("checkMD5", "MD5 string empty or updateFile null");
            }
        }

        return isVerified;
    }

    /**
     * With "shouldPromptUser" set, this only records that an upgrade is available and sends the OS
     * update broadcast; nothing is installed here.
     */
    public static void promptOrApplyUpdate() {
        if (PreferenceStore.create(VelvivelApplication.context).getBoolean("shouldPromptUser", false)) {
            PreferenceStore.create(VelvivelApplication.context).putBoolean("isUpgradeAvailable", true);
            VelvivelApplication.context.sendBroadcast(
                    new Intent("com.velvivel.mdm.OS_UPDATE_CHANGED"));
        } else {
            applyOtaUpdate();
        }
    }

    public static void applyOtaUpdate()
    {
        String updateFileName = "ota_update.zip";
        File updateFile = new File(DeviceUtil.getStoragePath("/OtaPackage/", updateFileName));

        if (updateFile.exists())
        {
            String updateZipPath = updateFile.getAbsolutePath();
            // getInstance() is called before the static mdmService field is read. If the field is
            // still null, the update is neither applied nor reported.
            SystemAppAgent.getInstance();
            ISystemMDMService mdmService = SystemAppAgent.mdmService;
            if (mdmService != null)
            {
                try
                {
                    mdmService.applySystemUpdate(updateZipPath);
                    AppLogger.info("SystemAppAgent", "applySystemUpdate: updateZipPath = ", updateZipPath);
                }
                catch (Exception e)
                {
                    // A failed apply is only logged; the caller gets no indication of it.
                    AppLogger.error("SystemAppAgent", "applySystemUpdate", e);
                }
            }
        }
        else
        {
            Toast.makeText(VelvivelApplication.context, "Update file missing", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the property reads exactly "true". Any reflection failure, or a null
     * result (whose NullPointerException is caught), gives false.
     */
    public static boolean isSystemAB()
    {
        try
        {
            // check whether device supports A/B
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method[] methods = c.getDeclaredMethods();

            Method get = null;
            for (Method m : methods)
                if (m.getName().equals("get")
                        && (m.getParameterTypes().length == 1))
                {
                    // If several one-argument get methods exist, the last one found is used.
                    get = m;
                }
            if (get != null)
            {
                // The get method is static, so the Class object passed as receiver is ignored.
                String result = (String) get.invoke(c, "ro.build.ab_update");

                if(result.equals("true"))
                {
                    // device accepts only A/B updates
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("l0", "isSystemAB: ", e);
        }

        return false;
    }
}
