/*
 * Represents one parsed HTML start tag. The constructor resolves the lowercased name to a tag
 * definition and copies any attributes. Later, attributes can be added and the tag marked
 * self-closing, and the lookup methods and toString read that state back. Attribute names are
 * matched case-insensitively.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.TagDefinition;
import com.melvatro.html.parser.TagDefinitions;

import java.util.Iterator;

public class TagToken implements Token
{
    public TagDefinition definition;
    public AttributeList attributes;
    public boolean selfClosing = false;

    public TagToken( String name, AttributeList attributes, TagDefinition definitions)
    {
        // The name is lowercased before lookup, so "DIV" and "div" resolve through the same key.
        this.definition = TagDefinitions.lookup(name.toLowerCase(), definitions);
        // A null or empty list leaves attributes null, so each method that reads it checks for
        // null first.
        if( attributes != null && !attributes.isEmpty() )
        {
            // Copying into a new list means later changes to the caller's list do not reach this
            // token.
            this.attributes = new AttributeList();
            this.attributes.addAll( attributes );
        }
    }

    public void addAttribute( Attribute attribute )
    {
        // Created lazily because the constructor may have left the list null.
        if(attributes == null){
            attributes = new AttributeList();
        }
        attributes.add( attribute );
    }

    public void setSelfClosing( boolean selfClosing )
    {
        this.selfClosing = selfClosing;
    }

    public String getAttributeValue( String key )
    {
        if( attributes == null || attributes.isEmpty() )
        {
            return null;
        }
        Iterator it = attributes.iterator();
        while( it.hasNext() )
        {
            Attribute attr = (Attribute)it.next();
            // valueless attributes are skipped, a later one with the same name may still match
            if( attr.name.equalsIgnoreCase( key ) && !attr.isValueless() )
            {
                return attr.value;
            }
        }
        return null;
    }

    public boolean hasAttribute( String key )
    {
        if( attributes == null || attributes.isEmpty() )
        {
            return false;
        }
        Iterator it = attributes.iterator();
        while( it.hasNext() )
        {
            Attribute attr = (Attribute)it.next();
            // Unlike getAttributeValue, a valueless attribute counts here, so hasAttribute can
            // return true while getAttributeValue returns null.
            if( attr.name.equalsIgnoreCase( key ) )
                return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "<" );
        builder.append( definition.toString() );
        if( attributes != null )
        {
            Iterator it = attributes.iterator();
            while( it.hasNext() )
            {
                // Each attribute is written in list order, preceded by one space.
                builder.append( ' ' ).append(((Attribute)it.next()).toString() );
            }
        }
        if( selfClosing )
        {
            // A self-closing tag ends with "/>", with no space before the slash.
            builder.append( "/" );
        }
        builder.append( ">" );
        return builder.toString();
    }
}
