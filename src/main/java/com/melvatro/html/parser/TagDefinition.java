/*
 * Describes one kind of HTML tag as a name plus fixed flags (block, inline, empty, preformatted,
 * optional end tag, ignored), which the constructor sets once and the getters only read.
 */
package com.melvatro.html.parser;

public class TagDefinition {
	
	private boolean empty;
	private boolean inline;
	private boolean block;
	private boolean preformatted;
	private boolean endTagOptional;
	private String name;
	private boolean ignored;

	public TagDefinition() {
	}

	/**
	 * Each int flag becomes true only when it equals 1, so any other value, such as 0 or 2, gives
	 * false.
	 */
	public TagDefinition(String name, int block, int inline, int empty, int preformatted, int endTagOptional, int ignored) {
		this.name = name;
		this.block = block==1;
		this.inline = inline==1;
		this.empty = empty==1;
		this.preformatted = preformatted==1;
		this.endTagOptional = endTagOptional==1;
		this.ignored = ignored==1;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isBlock() {
		return block;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isInline() {
		return inline;
	}

	public boolean isPreformatted() {
		return preformatted;
	}

	/**
	 * Inverts the stored flag, so a tag built with endTagOptional 1 reports false here.
	 */
	public boolean isEndTagRequired() {
		return !endTagOptional;
	}

	public boolean isIgnored() {
		return ignored;
	}
}
