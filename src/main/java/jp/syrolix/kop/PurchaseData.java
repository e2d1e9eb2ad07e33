/*
 * Holds one in-app purchase as a single comma-separated line, and saves or loads that line through
 * IBufferedSaveAble.
 */
package jp.syrolix.kop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class	PurchaseData implements IBufferedSaveAble
{
	String	m_data ;
	// PurchaseToken用
	String	m_Token ;


	public PurchaseData( String data )
	{
		m_data		= data ;
	}

	public	PurchaseData( )
	{
	}

	public PurchaseData( JSONObject data )
	{
		try
		{
			m_Token		= data.getString("purchaseToken" ) ;
			// Fields go in the order orderId, packageName, productId, purchaseTime, purchaseState,
			// developerPayload, purchaseToken; if any key is missing, getString throws and m_data
			// stays null, though m_Token may already be set.
			m_data = "" + data.getString("orderId") + ","
						+   data.getString("packageName") + ","
						+   data.getString("productId") + ","
						+   data.getString("purchaseTime") + ","
						+   data.getString("purchaseState") + ","
						+	data.getString("developerPayload") + ","
						+	data.getString("purchaseToken")
						 ;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	public	String	GetData( )
	{
		return	m_data ;
	}

	public	String	GetToken( )
	{
		return	m_Token ;
	}

	@Override
	public void FirstGameInit()
	{
	}


	@Override
	public void WriteBinary(BufferedWriter bw)
	{
	    try
	    {
			bw.write( m_data ) ;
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

	@Override
	public void ReadBinary(BufferedReader br)
	{
	    try
		{
			// Only the first line is read and only m_data is restored, so m_Token stays null after
			// a load even though the token is still the last comma field.
			m_data = br.readLine() ;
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
