/*
 * Gson model of a featured show whose fields sit in a nested Data object. isValid reports whether
 * that object was present. Every other getter reads from it without a null check, so callers
 * should test isValid first.
 */
package com.dralanor.valritra.model;

import com.google.common.base.Optional;

public class FeaturedShow 
{
	private Data data;

    public String getUid()
    {
        return data.uid;
    }

    public String getName()
    {
        return data.nom;
    }
	public String getNameList()
    {
        return data.nomListe;
    }
	public String getWebtele()
    {
        return data.webtele;
    }
	
	/**
	 * Returns absent rather than null when the show has no image.
	 */
	public Optional<String> getImage()
    {
        return Optional.fromNullable(data.image);
    }

    public String getDescription()
    {
        return data.description;
    }

    public boolean isValid()
    {
        // We're assuming the show is valid if it has data.
        return data != null;
    }
    private class Data 
    {
        
		private String uid;
		private String nom;
		private String nomListe;
        private String image;
        private String webtele;
        private String description;
    }
}
