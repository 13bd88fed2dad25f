/*
 * Scans an authenticator's XML up to the first account-authenticator start tag and returns its
 * android:accountType value. The value is read through the resources of packageToBeChecked, so a
 * string resource reference resolves to that package's text. Returns null when the document ends
 * without that tag, or when the attribute is missing or is not a string.
 */
package dpc.support;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that is responsible for extracting the authenticator from the xml file of an
 * authenticator app.
 */
public class AuthenticatorXmlParser {

  public static String getAccountType(final PackageManager packageManager,
                                         XmlResourceParser parser,
                                         String packageToBeChecked) {
    try {
      while (true) {
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
          return null;
        }

        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("account-authenticator")) {
          CharSequence accountType = null;
          Resources resources = packageManager.getResourcesForApplication(packageToBeChecked);
          AttributeSet attrs = Xml.asAttributeSet(parser);

          // The attribute array has one element, so index 0 of the TypedArray is accountType.
          TypedArray valuesArray = resources.obtainAttributes(attrs,
                  new int[] {android.R.attr.accountType});
          try {
            TypedValue value = valuesArray.peekValue(0);
            if (value != null && value.type == TypedValue.TYPE_STRING) {
              // A nonzero resourceId means the attribute referenced a string resource rather than
              // holding literal text.
              if (value.resourceId != 0) {
                accountType = resources.getString(value.resourceId);
              } else {
                accountType = value.string;
              }
            }
            return (accountType != null) ? accountType.toString() : null;
          } finally {
            // Recycling in finally releases the TypedArray even when getString throws.
            valuesArray.recycle();
          }
        }
      }
    } catch (XmlPullParserException | IOException | PackageManager.NameNotFoundException e) {
      // Checked exceptions are passed on unchanged although the method declares none.
      throw AuthenticatorXmlParser.<RuntimeException>rethrowUnchecked(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // Erasure removes the cast to T at run time, so the checked throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw so the compiler sees the path
    // end.
    throw (T) thrown;
  }
}
