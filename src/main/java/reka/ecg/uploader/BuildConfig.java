package reka.ecg.uploader;

public final class BuildConfig {
	
    public final static boolean DEBUG = true;
    
}
