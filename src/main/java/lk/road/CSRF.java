/*
 * Stores each name=value pair from a Cookie header string as a persistent cookie for the page's
 * host. It also keeps the csrftoken value so that getToken can return it. The token stays empty
 * until a header containing csrftoken is parsed.
 */
package lk.road;

import android.content.Context;
import android.webkit.CookieManager;

import com.loopj.android.http.PersistentCookieStore;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.impl.cookie.BasicClientCookie;

public class CSRF extends PersistentCookieStore{
    String token;
    public CSRF(Context context) {
        super(context);
        token = "";
    }
    public String getToken(){
        return token;
    }
    public void token_from_cookie(String cookie, String url){
        CookieManager.getInstance();
		if (cookie != null) {
			try {
				URL u = new URL(url);
				for (String s:cookie.split(";")){
					// The limit of 2 keeps any further '=' inside the value, so "csrftoken=ab=c"
					// gives the key csrftoken and the value "ab=c".
					String[] keyvalue = s.trim().split("=", 2);
					if(keyvalue.length < 2)
						continue;
					if(keyvalue[0].equals("csrftoken"))
						token = keyvalue[1];
					BasicClientCookie ck = new BasicClientCookie(keyvalue[0], keyvalue[1]);
					ck.setDomain(u.getHost());
					addCookie(ck);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}		
		}
    }
}
