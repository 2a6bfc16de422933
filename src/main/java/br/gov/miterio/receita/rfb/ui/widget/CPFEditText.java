/*
 * Builds a CPF input in code: a weighted EditText and a clear button side by side. After every
 * change a TextWatcher rewrites the text through mascarar and shows or hides the button. A reentry
 * flag stops that rewrite from setting off the watcher again. Callers reach the inner views
 * through the two getters.
 */
package br.gov.miterio.receita.rfb.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Campo de CPF (declarado no layout XML): um EditText que aplica a máscara 000.000.000-00
 * enquanto se digita, e um botão que limpa o campo, visível quando há texto.
 */
public class CPFEditText extends LinearLayout {

	private final EditText editText;

	private final ImageButton clearButton;

	public CPFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		editText = new EditText(context);
		// The phone keypad offers digits and punctuation; mascarar later drops any character that
		// is not a digit.
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		// 14 is the full masked length: 11 digits, two dots and a dash.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
		// Width 0 with weight 1 lets the field take all the space the button leaves.
		addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		clearButton = new ImageButton(context);
		clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		// The button stays hidden until afterTextChanged sees some text.
		clearButton.setVisibility(GONE);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text triggers the watcher, which hides the button again.
				editText.setText("");
			}
		});
		addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		editText.addTextChangedListener(new TextWatcher() {
			private boolean formatando;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// s.replace below calls afterTextChanged again; the flag makes that nested call
				// return at once.
				if (formatando) {
					return;
				}
				formatando = true;
				String mascarado = mascarar(s.toString());
				// Replacing only when the text differs avoids a pointless edit and a second pass
				// through the watcher.
				if (!mascarado.equals(s.toString())) {
					s.replace(0, s.length(), mascarado);
				}
				clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
				formatando = false;
			}
		});
	}

	/**
	 * Os dígitos do texto (até 11) com a máscara do CPF até onde chegam, ex.: "1234" vira
	 * "123.4" e "12345678909" vira "123.456.789-09".
	 */
	static String mascarar(String texto) {
		String digitos = texto.replaceAll("\\D", "");
		StringBuilder mascarado = new StringBuilder();
		// Digits past the eleventh are dropped, so "123456789012" becomes "123.456.789-01".
		for (int i = 0; i < digitos.length() && i < 11; i++) {
			// A separator is added before the digit at index 3, 6 or 9, so it never trails: "123"
			// stays "123" and "1234" becomes "123.4".
			if (i == 3 || i == 6) {
				mascarado.append('.');
			} else if (i == 9) {
				mascarado.append('-');
			}
			mascarado.append(digitos.charAt(i));
		}
		return mascarado.toString();
	}

	public EditText getEditText() {
		return editText;
	}

	public View getClearButton() {
		return clearButton;
	}
}
