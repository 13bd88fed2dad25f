package app.agent.task;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One certificate of the certificate policy payload ("CertificateList" entries with the keys
 * name, certificate, type, Password and keyStore). certificate is the base64 data; type is
 * "PKCS12" for a bundle with a private key.
 */
public class CertificateInfo implements Parcelable {

    public String name;
    public String certificate;
    public String type;
    public String password;
    public int keyStore;

    public static final Parcelable.Creator<CertificateInfo> CREATOR = new Parcelable.Creator<CertificateInfo>() {
        @Override
        public CertificateInfo createFromParcel(Parcel in) {
            return new CertificateInfo(in);
        }

        @Override
        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };

    public CertificateInfo(String name, String certificate, String type, String password, int keyStore) {
        this.name = name;
        this.certificate = certificate;
        this.type = type;
        this.password = password;
        this.keyStore = keyStore;
    }

    public CertificateInfo(Parcel in) {
        this.name = in.readString();
        this.certificate = in.readString();
        this.type = in.readString();
        this.password = in.readString();
        this.keyStore = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(name);
        dest.writeString(certificate);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeInt(keyStore);
    }
}
