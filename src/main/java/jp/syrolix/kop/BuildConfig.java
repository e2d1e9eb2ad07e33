package jp.syrolix.kop;

public final class BuildConfig
{
    public final static boolean	DEBUG	= true ;
}
