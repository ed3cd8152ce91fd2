/*
 * Each constant pairs a display description with glob patterns; all passes no patterns, so its
 * getExts returns an empty array.
 */
package kz.valrinix.qoltanba.type;

public enum FileExtension {

    all("All files"),
    pkcs12("pkcs12 files (*.p12, *.pfx, *.jks)", "*.p12", "*.pfx", "*.jks"),
    cert("cert files (*.crt, *.cer)", "*.crt", "*.cer"),
    cms("cms", "*.cms");

    private String[] exts;

    public String[] getExts() {
        return exts;
    }

    public String getDesc() {
        return desc;
    }

    private String desc;

    FileExtension(final String desc, final String... exts) {
        this.exts = exts;
        this.desc = desc;
    }

}
