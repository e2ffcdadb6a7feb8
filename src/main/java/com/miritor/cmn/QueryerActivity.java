/*
 * Screen that runs a typed SQL statement against the app's readable database and shows the text
 * result. The last non-empty query is kept in preferences under QUERYER_LAST_QUERY and restored in
 * onCreate, with a default select prefix used when none is stored.
 */
package com.miritor.cmn;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritor.R;

public class QueryerActivity extends AFdrActivity {

    SharedPreferences pref;
    EditText edtSql;
    TextView txtResult;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queryer);
        
        pref = getPref();
        String sql = pref.getString("QUERYER_LAST_QUERY", null);
        if (sql == null) sql = "select * from  ";
        
        edtSql = (EditText) findViewById(R.id.edtSql);
        edtSql.setText(sql);
        // A stored query is always trimmed and non-empty, so the index is never negative; the
        // default text ends in two spaces, so the cursor lands between them.
        edtSql.setSelection(edtSql.length()-1);
        
        txtResult = (TextView) findViewById(R.id.txtResult);
        
        Button btnQuery = (Button) findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only input does nothing; otherwise the trimmed text is
                // committed before the query runs, so it is kept even if the query throws.
                String sql = edtSql.getText().toString().trim();
                if (sql.length() > 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("QUERYER_LAST_QUERY", sql);
                    editor.commit();
                    
                    SQLiteDatabase db = getReadableDatabase();
                    String result = FdrUtil.testQuery(sql, true, db);
                    txtResult.setText(result);
                    
                    // The keyboard is hidden after the result is set so the result area is not
                    // left covered.
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtSql.getWindowToken(), 0);
                }
            }
        });
    }
            
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
