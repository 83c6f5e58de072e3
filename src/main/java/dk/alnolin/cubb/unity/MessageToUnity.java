/*
 * Builds one pipe-delimited text message for Unity: the type comes first and each added field is
 * preceded by '|'. IDs, enums and ints are appended as text, while bytes are Base64 without line
 * breaks and strings become UTF-8 bytes first; a null byte array or string becomes "%". For
 * example, type "Error" with string "Hi" gives "Error|SGk=".
 */
package dk.alnolin.cubb.unity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;

class MessageToUnity {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private final StringBuilder buf;

  public MessageToUnity(String messageType) {
    buf = new StringBuilder(messageType);
  }

  @NonNull
  public MessageToUnity addEnum(@NonNull Enum value) {
    buf.append('|').append(value.name());
    return this;
  }

  @NonNull
  public MessageToUnity addInt(int value) {
    buf.append('|').append(Integer.toString(value));
    return this;
  }

  @NonNull
  public MessageToUnity addID(@NonNull String id) {
    buf.append('|').append(id);
    return this;
  }

  @NonNull
  public MessageToUnity addBytes(@Nullable byte[] bytes) {
    buf.append('|').append((bytes == null) ? "%" : Base64.encodeToString(bytes, Base64.NO_WRAP));
    return this;
  }

  @NonNull
  public MessageToUnity addString(@Nullable String str) {
    return addBytes((str == null) ? null : str.getBytes(UTF8));
  }

  public String serialize() {
    return buf.toString();
  }

}
