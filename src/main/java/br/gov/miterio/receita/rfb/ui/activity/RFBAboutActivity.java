/*
 * Builds the About screen in code rather than from a layout resource. onCreate makes an empty
 * vertical column with an icon and three text lines, and preencherTela writes the subclass fields
 * into it. preencherTela must run after onCreate, because the views are null before then.
 */
package br.gov.miterio.receita.rfb.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tela Sobre: ícone, nome, versão do aplicativo e versão da plataforma. A subclasse preenche
 * icon, name, version e versionSO depois do onCreate desta classe e chama preencherTela.
 */
public abstract class RFBAboutActivity extends AppCompatActivity {

	protected int icon;

	protected String name;

	protected String version;

	protected String versionSO;

	private ImageView imageIcon;

	private TextView textName;

	private TextView textVersion;

	private TextView textVersionSO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views are created in code, so there is no layout resource and there are no ids to
		// look up.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		imageIcon = new ImageView(this);
		textName = new TextView(this);
		textVersion = new TextView(this);
		textVersionSO = new TextView(this);
		// The order of addView fixes the order on screen, from top to bottom.
		layout.addView(imageIcon);
		layout.addView(textName);
		layout.addView(textVersion);
		layout.addView(textVersionSO);
		setContentView(layout);
	}

	/** Mostra na tela os campos preenchidos pela subclasse. */
	protected void preencherTela() {
		setTitle(name);
		imageIcon.setImageResource(icon);
		textName.setText(name);
		// If a field is still null, string concatenation shows it as "Versão null". The same holds
		// for versionSO.
		textVersion.setText("Versão " + version);
		textVersionSO.setText("Plataforma " + versionSO);
	}

	/** Abre um link do conteúdo da tela. */
	public abstract void openLink(String url);
}
