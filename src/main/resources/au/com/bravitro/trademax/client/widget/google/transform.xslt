<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an RSS 2.0 news feed into an HTML page: the feed's title, then each item's linked title, date and description. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/rss/channel">
        <html>
            <body>
                <h3><xsl:value-of select="title"/></h3>
                <xsl:for-each select="item">
                    <p>
                        <a href="{link}"><xsl:value-of select="title"/></a><br/>
                        <small><xsl:value-of select="pubDate"/></small><br/>
                        <xsl:value-of select="description"/>
                    </p>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
