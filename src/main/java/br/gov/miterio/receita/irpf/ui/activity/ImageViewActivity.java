/*
 * Shows one image file in a view built in code, with no layout resource; the path comes from the
 * launching intent.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Exibe a imagem do arquivo informado no extra "filePath" (a imagem do DARF gerado).
 */
public class ImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        // FIT_CENTER with adjusted bounds scales the whole image to fit while keeping its aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        // Um arquivo inexistente ou ilegível deixa a tela vazia.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
        setContentView(imageView);
    }
}
