/*
 * Static helpers that keep app data in private internal-storage files, opened by name through the
 * Context. Read and Write hand an open buffered stream to an IBufferedSaveAble, which owns the
 * text format, and report failures as false or a printed stack trace rather than as exceptions.
 */
package jp.syrolix.kop;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public	class	CFile
{
	/**
	 * Tests existence by opening the file for reading; a missing file makes openFileInput throw,
	 * which is mapped to false.
	 */
	public	static	boolean	Exists(Context context, final String fileName)
	{
		boolean ret = false;
		try
		{
			FileInputStream fis = context.openFileInput( fileName ) ;
			if ( fis != null )
			{
				fis.close() ;
				fis = null ;

				ret	= true ;
			}
		}
		catch	( Exception e )
		{
			ret = false;
		}
		return ret;
	}


	/**
	 * True means only that deleteFile returned without throwing; its own boolean result is not
	 * consulted.
	 */
	public static boolean Delete(Context context, final String fileName)
	{
		boolean ret = false;
		try
		{
			context.deleteFile( fileName ) ;
			ret = true;
		}
		catch	( Exception e )
		{
			ret = false;
		}
		return ret;
	}


	public	static boolean	Read(Context context, final String fileName, IBufferedSaveAble obj)
	{
		boolean	ret = false ;

		try
		{
			FileInputStream fis = context.openFileInput( fileName ) ;
			BufferedReader br = new BufferedReader( new InputStreamReader(fis) ) ;

			obj.ReadBinary( br ) ;

			br.close() ;
			fis.close() ;
			ret	= true ;
		}
		catch ( Exception e )
		{
			ret	= false ;
		}

		return ret;
	}


	/**
	 * Returns nothing: a failed open or write is only printed, so callers can't tell whether the
	 * save succeeded.
	 */
	public	static void Write(Context context, final String fileName, IBufferedSaveAble obj)
	{
		try
		{
			// 古いファイルを消す
			context.deleteFile( fileName ) ;

			// 開く
		    FileOutputStream fos = context.openFileOutput( fileName, Context.MODE_PRIVATE ) ;
		    BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(fos) ) ;

		    // 個別データの書き込み
		    obj.WriteBinary( bw ) ;

		    // バッファのフラッシュの書き込みを実行、閉じる
		    bw.flush() ;
		    bw.close() ;
		    fos.close() ;

		}
		catch (FileNotFoundException e)
		{
		    e.printStackTrace();
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
	}
}
