/*
 * Contract for objects that CFile saves and loads as text through buffered streams.
 */
package jp.syrolix.kop;

import java.io.BufferedReader;
import java.io.BufferedWriter;

public interface	IBufferedSaveAble
{
	void	FirstGameInit( ) ;

	void	ReadBinary( BufferedReader br ) ;

	void	WriteBinary( BufferedWriter bw ) ;

}
